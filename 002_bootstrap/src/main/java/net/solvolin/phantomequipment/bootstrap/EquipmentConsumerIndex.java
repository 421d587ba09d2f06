/*
 * Finds classes in mod files that read entity equipment, by scanning the root directories of every
 * mod file whose declared mods are not excluded. The check has two stages: a cheap pass over the
 * class file's constant pool looks for a matching name and descriptor pair, and only a hit is read
 * in full and confirmed by ASM at the instruction level. A single ScanBudget per scan bounds
 * roots, walked paths, class files and total bytes, and sets a lasting exhausted flag once a limit
 * is hit. scan caches the last result, keyed by the identity of the LoadingModList it was given.
 */
package net.solvolin.phantomequipment.bootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Conservatively finds classes in non-excluded mod files that read entity equipment, either
 * through the equipment accessors or through the inventory armor list.
 */
final class EquipmentConsumerIndex {
    private static final String GET_ITEM_BY_SLOT = "getItemBySlot";
    private static final String GET_ITEM_BY_SLOT_DESCRIPTOR =
            "(Lnet/minecraft/world/entity/EquipmentSlot;)Lnet/minecraft/world/item/ItemStack;";

    private static final String GET_ARMOR = "getArmor";
    private static final String GET_ARMOR_DESCRIPTOR = "(I)Lnet/minecraft/world/item/ItemStack;";

    private static final String GET_ARMOR_SLOTS = "getArmorSlots";
    private static final String GET_ARMOR_SLOTS_DESCRIPTOR = "()Ljava/lang/Iterable;";

    private static final String INVENTORY = "net/minecraft/world/entity/player/Inventory";
    private static final String GET_INVENTORY_ITEM = "getItem";
    private static final String GET_INVENTORY_ITEM_DESCRIPTOR =
            "(I)Lnet/minecraft/world/item/ItemStack;";
    private static final String ARMOR = "armor";
    private static final String NON_NULL_LIST_DESCRIPTOR = "Lnet/minecraft/core/NonNullList;";
    private static final String INDEXED_GET = "get";
    private static final String INDEXED_GET_DESCRIPTOR = "(I)Ljava/lang/Object;";

    private static final byte[] GET_ITEM_BY_SLOT_UTF8 =
            ascii(GET_ITEM_BY_SLOT);
    private static final byte[] GET_ITEM_BY_SLOT_DESCRIPTOR_UTF8 =
            ascii(GET_ITEM_BY_SLOT_DESCRIPTOR);
    private static final byte[] GET_ARMOR_UTF8 =
            ascii(GET_ARMOR);
    private static final byte[] GET_ARMOR_DESCRIPTOR_UTF8 =
            ascii(GET_ARMOR_DESCRIPTOR);
    private static final byte[] GET_ARMOR_SLOTS_UTF8 =
            ascii(GET_ARMOR_SLOTS);
    private static final byte[] GET_ARMOR_SLOTS_DESCRIPTOR_UTF8 =
            ascii(GET_ARMOR_SLOTS_DESCRIPTOR);
    private static final byte[] GET_INVENTORY_ITEM_UTF8 =
            ascii(GET_INVENTORY_ITEM);
    private static final byte[] GET_INVENTORY_ITEM_DESCRIPTOR_UTF8 =
            ascii(GET_INVENTORY_ITEM_DESCRIPTOR);
    private static final byte[] ARMOR_UTF8 = ascii(ARMOR);
    private static final byte[] NON_NULL_LIST_DESCRIPTOR_UTF8 =
            ascii(NON_NULL_LIST_DESCRIPTOR);
    private static final byte[] INDEXED_GET_UTF8 = ascii(INDEXED_GET);
    private static final byte[] INDEXED_GET_DESCRIPTOR_UTF8 =
            ascii(INDEXED_GET_DESCRIPTOR);

    /** Hard ceilings checked before the constant-pool preflight. */
    private static final int MAX_SCAN_ROOTS = 1024;
    /**
     * Each entry produced by Files.walk counts against this limit, directories and non-class files
     * included.
     */
    private static final long MAX_WALKED_PATHS = 1_000_000L;
    private static final int MAX_CLASS_FILES = 200_000;
    /**
     * This is 768 MiB, or 805,306,368 bytes, summed over every class that passes the per-file size
     * check.
     */
    private static final long MAX_TOTAL_CLASS_BYTES = 768L * 1024L * 1024L;
    /** Class entries larger than this are skipped before the exact reader allocates one. */
    private static final long MAX_SINGLE_CLASS_BYTES = 8L * 1024L * 1024L;
    /**
     * Every target string fits in this buffer; the longest is the getItemBySlot descriptor at
     * about 80 bytes.
     */
    private static final int CONSTANT_POOL_SCRATCH_BYTES = 256;

    /** Mod files declaring any of these ids are not scanned. */
    private static final Set<String> EXCLUDED_MOD_IDS =
            Set.of("minecraft", "neoforge", "phantom_equipment");

    private static final List<String> EXCLUDED_CLASS_PREFIXES = List.of(
            "net/minecraft/",
            "net/neoforged/",
            "net/solvolin/phantomequipment/",
            "cpw/mods/",
            "org/spongepowered/asm/",
            "org/objectweb/asm/");

    /**
     * Only the latest scan is cached; a scan with a different list replaces it.
     */
    private static final Object CACHE_LOCK = new Object();
    private static volatile CacheEntry cachedScan;

    private EquipmentConsumerIndex() {}

    /**
     * Uses double-checked locking on the volatile cachedScan: the unlocked read serves repeat
     * calls, and the recheck under the lock stops two threads from scanning the same list twice.
     * The cache key is compared with ==, so an equal but distinct list triggers a fresh scan.
     */
    static Result scan(LoadingModList loadingModList) {
        if (loadingModList == null) {
            return Result.empty();
        }

        CacheEntry cached = cachedScan;
        if (cached != null && cached.loadingModList == loadingModList) {
            return cached.result;
        }

        synchronized (CACHE_LOCK) {
            cached = cachedScan;
            if (cached != null && cached.loadingModList == loadingModList) {
                return cached.result;
            }

            Result result = scanUncached(loadingModList);
            cachedScan = new CacheEntry(loadingModList, result);
            return result;
        }
    }

    /**
     * Any failure to get the mod files yields an empty result, and every mod file that is null,
     * excluded or lacks a directory root is dropped before scanning.
     */
    private static Result scanUncached(LoadingModList loadingModList) {
        List<ModFileInfo> modFiles;
        try {
            modFiles = loadingModList.getModFiles();
        } catch (RuntimeException | LinkageError ignored) {
            return Result.empty();
        }
        if (modFiles == null || modFiles.isEmpty()) {
            return Result.empty();
        }

        List<Path> roots = new ArrayList<>(modFiles.size());
        for (ModFileInfo modFileInfo : modFiles) {
            if (modFileInfo == null || belongsToExcludedMod(modFileInfo)) {
                continue;
            }

            Path root = secureJarRoot(modFileInfo);
            if (root != null) {
                roots.add(root);
            }
        }
        return scanRoots(roots);
    }

    /**
     * The TreeSet keeps candidate names sorted, and Result copies them into a LinkedHashSet, so
     * the result lists them in sorted order. A null or already-visited root is skipped without
     * charging the root budget.
     */
    static Result scanRoots(Iterable<Path> roots) {
        ScanBudget budget = new ScanBudget();
        Set<String> candidates = new TreeSet<>();
        Set<Path> visitedRoots = new LinkedHashSet<>();
        for (Path root : roots) {
            if (budget.exhausted()) {
                break;
            }
            // Check for duplicates before tryEnterRoot, so a root listed twice counts once.
            if (root == null || !markRootVisited(visitedRoots, root)) {
                continue;
            }
            // A refused root means the budget is now exhausted, so no later root would be accepted
            // either.
            if (!budget.tryEnterRoot()) {
                break;
            }
            scanRoot(root, candidates, budget);
        }
        return Result.copyOf(candidates, budget);
    }

    // A mod file is excluded as soon as any of its declared mods has an excluded id.
    private static boolean belongsToExcludedMod(ModFileInfo modFileInfo) {
        try {
            return modFileInfo.getMods().stream()
                    .anyMatch(modInfo -> EXCLUDED_MOD_IDS.contains(modInfo.getModId()));
        } catch (RuntimeException | LinkageError ignored) {
            // Unreadable mod metadata is treated as excluded.
            return true;
        }
    }

    /**
     * Only directory roots are used; a root that is null or not a directory gives null, the same
     * result as a failure.
     */
    private static Path secureJarRoot(ModFileInfo modFileInfo) {
        try {
            Path root = modFileInfo.getFile().getSecureJar().getRootPath();
            return root != null && Files.isDirectory(root) ? root : null;
        } catch (RuntimeException | LinkageError ignored) {
            // Roots that cannot be resolved are skipped.
            return null;
        }
    }

    /**
     * Avoids rescanning a shared directory root.
     */
    static boolean markRootVisited(Set<Path> visitedRoots, Path root) {
        // Set.add returns false for a path already present, so the caller reads false as "already
        // scanned".
        return visitedRoots.add(normalizedRoot(root));
    }

    private static Path normalizedRoot(Path root) {
        try {
            return root.toAbsolutePath().normalize();
        } catch (RuntimeException ignored) {
            // Fall back to plain normalization when an absolute path cannot be formed.
            return root.normalize();
        }
    }

    /**
     * The try-with-resources closes the walk stream on every exit, including budget breaks. The
     * loop also rechecks exhaustion because tryReserveClass or a limit reached during an earlier
     * root may have set it.
     */
    private static void scanRoot(Path root, Set<String> candidates, ScanBudget budget) {
        try (Stream<Path> paths = Files.walk(root)) {
            Iterator<Path> iterator = paths.iterator();
            while (!budget.exhausted() && iterator.hasNext()) {
                Path path = iterator.next();
                if (!budget.tryVisitPath()) {
                    break;
                }
                if (!Files.isRegularFile(path) || !isPotentialClass(root, path)) {
                    continue;
                }

                // A negative value means skip: the size was unreadable or out of range, or the
                // total budget just ran out, which the loop condition then sees.
                long reservedBytes = budget.tryReserveClass(path);
                if (reservedBytes < 0L) {
                    continue;
                }

                inspectClass(path, reservedBytes, candidates, budget);
            }
        } catch (IOException | RuntimeException | LinkageError ignored) {
            // A root that fails to walk is skipped; candidates found so far are kept.
        }
    }

    /**
     * Works on the path relative to the root, with backslashes turned into slashes, so
     * "com/example/Foo.class" becomes the internal name "com/example/Foo" for the prefix check. A
     * "META-INF/" prefix also excludes versioned class entries stored under it.
     */
    private static boolean isPotentialClass(Path root, Path path) {
        String relative;
        try {
            relative = root.relativize(path).toString().replace('\\', '/');
        } catch (RuntimeException ignored) {
            return false;
        }
        if (!relative.endsWith(".class")
                || relative.equals("module-info.class")
                || relative.startsWith("META-INF/")) {
            return false;
        }
        String internalName = relative.substring(0, relative.length() - ".class".length());
        return !isExcludedClass(internalName);
    }

    /**
     * Order matters: the preflight streams only the constant pool using the budget's shared
     * scratch buffer, and the full read and ASM parse happen only after it reports a possible hit.
     */
    private static void inspectClass(
            Path path, long reservedBytes, Set<String> candidates, ScanBudget budget) {
        if (!constantPoolMayContainTarget(path, reservedBytes, budget.constantPoolScratch)) {
            return;
        }

        byte[] classBytes = readExactClassBytes(path, reservedBytes);
        if (classBytes == null) {
            return;
        }

        String internalName = confirmedCandidateInternalName(classBytes);
        if (internalName != null) {
            candidates.add(internalName);
        }
    }

    /**
     * Confirms a preflight hit by looking for an actual equipment read call or field access
     * inside a method body.
     */
    static String confirmedCandidateInternalName(byte[] classBytes) {
        // Exclusion is checked again with the name the class declares, because it can differ from
        // the name derived from its path. SKIP_DEBUG and SKIP_FRAMES reduce parsing work, but
        // method instructions are still visited.
        if (classBytes == null) {
            return null;
        }
        try {
            ClassReader reader = new ClassReader(classBytes);
            String internalName = reader.getClassName();
            if (internalName == null || isExcludedClass(internalName)) {
                return null;
            }
            EquipmentReadProbe probe = new EquipmentReadProbe();
            reader.accept(probe, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            return probe.foundTargetRead() ? internalName : null;
        } catch (RuntimeException | LinkageError ignored) {
            // Malformed/foreign class files are not candidates, but must not mask later valid hits.
            return null;
        }
    }

    /**
     * The byte limit here comes from tryReserveClass, which already keeps it between 10 bytes and
     * MAX_SINGLE_CLASS_BYTES, so it is not checked again.
     */
    private static boolean constantPoolMayContainTarget(
            Path path, long byteLimit, byte[] scratch) {
        // Any I/O, math, or class-format surprise means "not a candidate".
        try (InputStream input = Files.newInputStream(path)) {
            return constantPoolMayContainTarget(input, byteLimit, scratch);
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Reads the class only if its length still matches the size reserved in the budget.
     */
    private static byte[] readExactClassBytes(Path path, long reservedBytes) {
        // toIntExact cannot overflow since the reservation is at most 8 MiB. Asking for one byte
        // more exposes growth: with 1000 bytes reserved, a file that grew returns 1001 bytes and
        // fails the length check.
        int readLimit = Math.toIntExact(reservedBytes) + 1;
        try (InputStream input = Files.newInputStream(path)) {
            byte[] bytes = input.readNBytes(readLimit);
            // A file that shrank or grew since it was reserved is skipped.
            return bytes.length == reservedBytes ? bytes : null;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    private static boolean isExcludedClass(String internalName) {
        for (String prefix : EXCLUDED_CLASS_PREFIXES) {
            if (internalName.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stream variant of the preflight that validates the byte limit and uses its own scratch buffer.
     */
    static boolean constantPoolMayContainTarget(InputStream input, long byteLimit) {
        // Ten bytes is the class header this preflight needs: a 4-byte magic, 2-byte minor and
        // major versions, and a 2-byte constant pool count.
        if (input == null || byteLimit < 10L || byteLimit > MAX_SINGLE_CLASS_BYTES) {
            return false;
        }
        try {
            return constantPoolMayContainTarget(
                    input, byteLimit, new byte[CONSTANT_POOL_SCRATCH_BYTES]);
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * The caller's scratch buffer must hold at least CONSTANT_POOL_SCRATCH_BYTES, because UTF8
     * entries up to that length are read into it. remaining tracks bytes left within byteLimit, so
     * a pool that claims more data than the class holds ends with false rather than reading past
     * it.
     */
    private static boolean constantPoolMayContainTarget(
            InputStream input, long byteLimit, byte[] scratch) throws IOException {
        if (scratch.length < CONSTANT_POOL_SCRATCH_BYTES
                || !readFully(input, scratch, 0, 10)
                || readInt(scratch, 0) != 0xCAFEBABE) {
            return false;
        }

        // Constant pool entries are numbered from 1 to count minus 1, so a count of 0 or 1 means
        // an empty pool and a false result.
        int constantPoolCount = readUnsignedShort(scratch, 8);
        long remaining = byteLimit - 10L;
        int signals = 0;
        for (int index = 1; index < constantPoolCount; index++) {
            if (remaining < 1L) {
                return false;
            }
            // This tag byte selects how many payload bytes follow, as laid out in the class file
            // format.
            int tag = input.read();
            if (tag < 0) {
                return false;
            }
            remaining--;
            switch (tag) {
                // Tag 1 is a UTF8 entry: a 2-byte length and then that many bytes. Only these
                // entries can set signal bits.
                case 1 -> {
                    if (remaining < 2L || !readFully(input, scratch, 0, 2)) {
                        return false;
                    }
                    remaining -= 2L;
                    int length = readUnsignedShort(scratch, 0);
                    // Reject UTF8 entries longer than the remaining byte budget.
                    if (length > remaining) {
                        return false;
                    }
                    // Entries longer than the scratch buffer are skipped unread, since no target
                    // string is that long.
                    if (length <= scratch.length) {
                        if (!readFully(input, scratch, 0, length)) {
                            return false;
                        }
                        signals |= utf8Signals(scratch, 0, length);
                    } else {
                        input.skipNBytes(length);
                    }
                    remaining -= length;
                }
                // These tags all carry a fixed 4-byte payload that never affects the signals.
                case 3, 4, 9, 10, 11, 12, 17, 18 -> {
                    if (remaining < 4L) {
                        return false;
                    }
                    input.skipNBytes(4L);
                    remaining -= 4L;
                }
                // Long and double constants carry 8 bytes and take two pool slots, so index
                // advances one more to stay in step with the count.
                case 5, 6 -> {
                    if (remaining < 8L) {
                        return false;
                    }
                    input.skipNBytes(8L);
                    remaining -= 8L;
                    index++;
                }
                // These tags carry a single 2-byte index.
                case 7, 8, 16, 19, 20 -> {
                    if (remaining < 2L) {
                        return false;
                    }
                    input.skipNBytes(2L);
                    remaining -= 2L;
                }
                // Tag 15 carries a 1-byte kind and a 2-byte index.
                case 15 -> {
                    if (remaining < 3L) {
                        return false;
                    }
                    input.skipNBytes(3L);
                    remaining -= 3L;
                }
                // An unknown tag leaves the size of its payload unknown, so the rest of the pool
                // cannot be read.
                default -> {
                    return false;
                }
            }

            // Stop as soon as a matching name/descriptor pair has been seen.
            if (hasConstantPoolCandidate(signals)) {
                return true;
            }
        }
        return false;
    }

    private static boolean readFully(
            InputStream input, byte[] target, int offset, int length) throws IOException {
        return input.readNBytes(target, offset, length) == length;
    }

    /**
     * Uses the first byte to pick which targets to compare, and matches first compares lengths, so
     * "getArmor" and "getArmorSlots" stay distinct. For example, "getArmor" sets 0x04 and
     * "(I)Lnet/minecraft/world/item/ItemStack;" sets 0x08 | 0x800, giving 0x80C in total.
     */
    private static int utf8Signals(byte[] bytes, int offset, int length) {
        if (length == 0) {
            return 0;
        }
        return switch (bytes[offset]) {
            case 'g' -> matches(bytes, offset, length, GET_ITEM_BY_SLOT_UTF8)
                    ? 0x01
                    : matches(bytes, offset, length, GET_ARMOR_UTF8)
                        ? 0x04
                        : matches(bytes, offset, length, GET_ARMOR_SLOTS_UTF8)
                            ? 0x100
                            : matches(bytes, offset, length, GET_INVENTORY_ITEM_UTF8)
                                ? 0x400
                                : matches(bytes, offset, length, INDEXED_GET_UTF8) ? 0x40 : 0;
            case '(' -> matches(bytes, offset, length, GET_ITEM_BY_SLOT_DESCRIPTOR_UTF8)
                    ? 0x02
                    : matches(bytes, offset, length, GET_ARMOR_DESCRIPTOR_UTF8)
                        ? 0x08 | 0x800
                        : matches(bytes, offset, length, GET_ARMOR_SLOTS_DESCRIPTOR_UTF8)
                            ? 0x200
                            : matches(bytes, offset, length, INDEXED_GET_DESCRIPTOR_UTF8) ? 0x80 : 0;
            case 'a' -> matches(bytes, offset, length, ARMOR_UTF8) ? 0x10 : 0;
            case 'L' -> matches(bytes, offset, length, NON_NULL_LIST_DESCRIPTOR_UTF8) ? 0x20 : 0;
            default -> 0;
        };
    }

    /**
     * A hit needs both the name bit and the descriptor bit of one pair. With 0x80C, the getArmor
     * mask 0x0C is fully set, so the preflight passes. Name and descriptor may belong to different
     * members, and owners are not checked, which is why confirmedCandidateInternalName rechecks
     * the instructions.
     */
    private static boolean hasConstantPoolCandidate(int signals) {
        int getItemBySlot = 0x01 | 0x02;
        int getArmor = 0x04 | 0x08;
        int armorList = 0x10 | 0x20;
        int getArmorSlots = 0x100 | 0x200;
        // getArmor(int) and Inventory.getItem(int) share one descriptor, which sets both 0x08 and 0x800.
        int inventoryGetItem = 0x400 | 0x800;
        return (signals & getItemBySlot) == getItemBySlot
                || (signals & getArmor) == getArmor
                || (signals & getArmorSlots) == getArmorSlots
                || (signals & inventoryGetItem) == inventoryGetItem
                || (signals & armorList) == armorList;
    }

    private static byte[] ascii(String value) {
        return value.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Big-endian, as the class file format stores multi-byte values.
     */
    private static int readUnsignedShort(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF);
    }

    private static int readInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xFF) << 24)
                | ((bytes[offset + 1] & 0xFF) << 16)
                | ((bytes[offset + 2] & 0xFF) << 8)
                | (bytes[offset + 3] & 0xFF);
    }

    /**
     * Exact byte comparison, which works for these targets because they are ASCII and ASCII bytes
     * are the same in the class file's UTF8 encoding.
     */
    private static boolean matches(byte[] source, int offset, int length, byte[] expected) {
        if (length != expected.length) {
            return false;
        }
        for (int index = 0; index < length; index++) {
            if (source[offset + index] != expected[index]) {
                return false;
            }
        }
        return true;
    }

    /**
     * scannedRoots, walkedPaths, classFiles and totalClassBytes report what the budget consumed,
     * and budgetExhausted shows the scan may have stopped before covering every root.
     */
    record Result(
            Set<String> candidateClasses,
            int scannedRoots,
            long walkedPaths,
            int classFiles,
            long totalClassBytes,
            boolean budgetExhausted) {
        /**
         * Copying into a LinkedHashSet keeps the caller's iteration order, and the unmodifiable
         * wrapper stops changes through the record.
         */
        Result {
            candidateClasses = Collections.unmodifiableSet(new LinkedHashSet<>(candidateClasses));
        }

        /**
         * Used when there is nothing to scan or the mod list cannot be read, so every counter is
         * zero and the budget is not marked as exhausted.
         */
        static Result empty() {
            return new Result(Set.of(), 0, 0L, 0, 0L, false);
        }

        static Result copyOf(Set<String> candidates, ScanBudget budget) {
            return new Result(
                    candidates,
                    budget.roots,
                    budget.walkedPaths,
                    budget.classFiles,
                    budget.totalClassBytes,
                    budget.exhausted);
        }
    }

    /**
     * Holds the mod list reference only so scan can compare it by identity.
     */
    private record CacheEntry(LoadingModList loadingModList, Result result) {}

    /**
     * Created once per scanRoots call and used by one thread. Each try method refuses and sets
     * exhausted once its limit is reached, and the flag is never cleared, so every later request
     * fails too. The scratch buffer is reused for every class preflight within the scan.
     */
    private static final class ScanBudget {
        private int roots;
        private long walkedPaths;
        private int classFiles;
        private long totalClassBytes;
        private boolean exhausted;
        private final byte[] constantPoolScratch = new byte[CONSTANT_POOL_SCRATCH_BYTES];

        private boolean tryEnterRoot() {
            if (exhausted || roots >= MAX_SCAN_ROOTS) {
                exhausted = true;
                return false;
            }
            roots++;
            return true;
        }

        private boolean tryVisitPath() {
            if (exhausted || walkedPaths >= MAX_WALKED_PATHS) {
                exhausted = true;
                return false;
            }
            walkedPaths++;
            return true;
        }

        /** Counts every class entry, including ones later skipped, against the file budget. */
        private long tryReserveClass(Path path) {
            if (exhausted || classFiles >= MAX_CLASS_FILES) {
                exhausted = true;
                return -1L;
            }
            classFiles++;

            long bytes;
            try {
                // A size that cannot be read, or one outside 10 bytes to 8 MiB, skips only this
                // file and leaves the budget usable.
                bytes = Files.size(path);
            } catch (IOException | RuntimeException ignored) {
                return -1L;
            }
            if (bytes < 10L || bytes > MAX_SINGLE_CLASS_BYTES) {
                return -1L;
            }
            // Written as a subtraction so the sum cannot overflow: with 767 MiB already used, a 2
            // MiB file exceeds the 1 MiB left and ends the scan.
            if (bytes > MAX_TOTAL_CLASS_BYTES - totalClassBytes) {
                exhausted = true;
                return -1L;
            }
            totalClassBytes += bytes;
            return bytes;
        }

        private boolean exhausted() {
            return exhausted;
        }
    }

    /**
     * Flags build up across every method of one class. Once foundTargetRead is true, visitMethod
     * returns null, so ASM skips the remaining method bodies.
     */
    private static final class EquipmentReadProbe extends ClassVisitor {
        private boolean foundDirectRead;
        private boolean foundInventoryArmorFieldRead;
        private boolean foundExactInventoryArmorFieldRead;
        private boolean foundIndexedListRead;

        private EquipmentReadProbe() {
            super(Opcodes.ASM9);
        }

        @Override
        public MethodVisitor visitMethod(
                int access,
                String name,
                String descriptor,
                String signature,
                String[] exceptions) {
            if (foundTargetRead()) {
                return null;
            }
            return new MethodVisitor(Opcodes.ASM9) {
                @Override
                public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
                    // Any GETFIELD of a field named armor with a NonNullList type sets the loose
                    // flag, whatever its owner. The exact flag is set only when the owner is
                    // Inventory.
                    if (opcode == Opcodes.GETFIELD
                            && ARMOR.equals(name)
                            && NON_NULL_LIST_DESCRIPTOR.equals(descriptor)) {
                        foundInventoryArmorFieldRead = true;
                        if (INVENTORY.equals(owner)) {
                            foundExactInventoryArmorFieldRead = true;
                        }
                    }
                }

                @Override
                public void visitMethodInsn(
                        int opcode, String owner, String name, String descriptor, boolean isInterface) {
                    // getItemBySlot, getArmor and getArmorSlots match on any owner, while getItem
                    // matches only when Inventory is the owner.
                    if (isInstanceCall(opcode)
                            && (isGetItemBySlot(name, descriptor)
                                    || isGetArmor(name, descriptor)
                                    || isGetArmorSlots(name, descriptor)
                                    || isInventoryGetItem(owner, name, descriptor))) {
                        foundDirectRead = true;
                    } else if (INDEXED_GET.equals(name) && INDEXED_GET_DESCRIPTOR.equals(descriptor)) {
                        foundIndexedListRead = true;
                    }
                }
            };
        }

        private boolean foundTargetRead() {
            // An armor field read on an owner other than Inventory only counts together with an
            // indexed List.get somewhere in the same class.
            return foundDirectRead
                    || foundExactInventoryArmorFieldRead
                    || (foundInventoryArmorFieldRead && foundIndexedListRead);
        }

        /**
         * Both the name and the full descriptor must match, so an overload with different
         * parameters does not count.
         */
        private static boolean isGetItemBySlot(String name, String descriptor) {
            return GET_ITEM_BY_SLOT.equals(name)
                    && GET_ITEM_BY_SLOT_DESCRIPTOR.equals(descriptor);
        }

        private static boolean isGetArmor(String name, String descriptor) {
            return GET_ARMOR.equals(name) && GET_ARMOR_DESCRIPTOR.equals(descriptor);
        }

        private static boolean isGetArmorSlots(String name, String descriptor) {
            return GET_ARMOR_SLOTS.equals(name) && GET_ARMOR_SLOTS_DESCRIPTOR.equals(descriptor);
        }

        private static boolean isInventoryGetItem(String owner, String name, String descriptor) {
            return INVENTORY.equals(owner)
                    && GET_INVENTORY_ITEM.equals(name)
                    && GET_INVENTORY_ITEM_DESCRIPTOR.equals(descriptor);
        }

        private static boolean isInstanceCall(int opcode) {
            // Static calls and method handle invocations are not considered.
            return opcode == Opcodes.INVOKEVIRTUAL
                    || opcode == Opcodes.INVOKEINTERFACE
                    || opcode == Opcodes.INVOKESPECIAL;
        }
    }
}
