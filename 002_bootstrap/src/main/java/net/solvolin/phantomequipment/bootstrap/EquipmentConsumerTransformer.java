/*
 * Rewrites the bytecode of a set of named classes, as a ModLauncher class transformer. Code that
 * reads equipment or armor now goes through static methods on runtime classes, which receive the
 * owner, slot information and a lambda over the original code. transform asks
 * EquipmentLiftAnalyzer for plans and applies them to a copy with applyPlans, repeating until
 * nothing more applies; it returns the untouched input when a pass fails structural validation,
 * the pass budget runs out, nothing applies, or an error is thrown. Each apply method rechecks the
 * plan's ordinals against the method's executable instructions, then either moves code into a new
 * private static synthetic helper or renames the method and adds a wrapper, calling the helper
 * through a LambdaMetafactory invokedynamic. The stateless utilities at the end share local
 * remapping, label copying and naming among the helpers.
 */
package net.solvolin.phantomequipment.bootstrap;

import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.ITransformerVotingContext;
import cpw.mods.modlauncher.api.TargetType;
import cpw.mods.modlauncher.api.TransformerVoteResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LocalVariableAnnotationNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/// Lifts effective-equipment consumers in the candidate classes.
///
/// Each analyzer plan is applied only while the target method still matches the plan's
/// fingerprint, and the class is left unchanged if a lifted copy fails structural validation.
public final class EquipmentConsumerTransformer implements ITransformer<ClassNode> {
    /**
     * System.Logger under which skips, budget overruns, the one-time INFO notice and per-class
     * DEBUG counts are reported.
     */
    private static final System.Logger LOGGER = System.getLogger("phantom_equipment.semantic_lifting");
    /**
     * Bootstrap handle for LambdaMetafactory.metafactory, shared by every invokedynamic built
     * here. Each call site supplies the erased functional method type, a static implementation
     * handle and the instantiated type, and its own descriptor lists the captured values pushed
     * just before it. The trailing backslashes in the text block remove the line breaks, so the
     * descriptor is one unbroken string.
     */
    private static final Handle LAMBDA_METAFACTORY = new Handle(
            Opcodes.H_INVOKESTATIC,
            "java/lang/invoke/LambdaMetafactory",
            "metafactory",
            """
                    (Ljava/lang/invoke/MethodHandles$Lookup;\
                    Ljava/lang/String;\
                    Ljava/lang/invoke/MethodType;\
                    Ljava/lang/invoke/MethodType;\
                    Ljava/lang/invoke/MethodHandle;\
                    Ljava/lang/invoke/MethodType;)\
                    Ljava/lang/invoke/CallSite;""",
            false);
    /**
     * Flips once, on the first transform call that lifts anything in any class, so the INFO notice
     * appears a single time; compareAndSet keeps that true when classes are transformed on several
     * threads.
     */
    private static final AtomicBoolean FIRST_APPLIED_LOGGED = new AtomicBoolean();
    /**
     * Upper bound on analyze-and-apply rounds per class; a class still changing after this many
     * rounds is caught by the probe in transform and left unchanged.
     */
    private static final int MAX_LIFT_PASSES = 128;
    /**
     * Internal names of the runtime class and its two nested functional interfaces used by the
     * stateful cache rewrite; they appear only as strings in generated instructions, so this class
     * never loads them.
     */
    private static final String STATEFUL_CACHE_RUNTIME_OWNER =
            "net/solvolin/phantomequipment/compat/semantic/StatefulArmorCacheRuntime";
    private static final String STATEFUL_CACHE_FACTORY_OWNER =
            "net/solvolin/phantomequipment/compat/semantic/StatefulArmorCacheRuntime$CacheStateFactory";
    private static final String STATEFUL_CACHE_STEP_OWNER =
            "net/solvolin/phantomequipment/compat/semantic/StatefulArmorCacheRuntime$CacheStep";
    /**
     * Unmodifiable set of class targets built once in the constructor and handed out unchanged by
     * targets().
     */
    private final Set<Target<ClassNode>> targets;

    /**
     * Converts internal names such as a/b/C into the dotted form Target.targetClass takes. Null or
     * blank entries are skipped and duplicates collapse in the set, so an empty or all-blank input
     * yields a transformer with no targets.
     */
    public EquipmentConsumerTransformer(Set<String> candidateClasses) {
        Objects.requireNonNull(candidateClasses, "candidateClasses");
        Set<Target<ClassNode>> exact = new HashSet<>();
        for (String internalName : candidateClasses) {
            if (internalName == null || internalName.isBlank()) {
                continue;
            }

            exact.add(Target.targetClass(internalName.replace('/', '.')));
        }

        // Set.copyOf makes the target set unmodifiable before it is published through targets().
        this.targets = Set.copyOf(exact);
    }

    /**
     * Runs the analyze/apply loop on copies and returns either input itself or the final working
     * copy. Example: pass 1 applies two plans and validates; pass 2 finds plans but applies none,
     * so the loop stops with applied = 2; the probe then re-analyzes, applies nothing further, and
     * the working copy is returned.
     */
    @Override
    public ClassNode transform(ClassNode input, ITransformerVotingContext context) {
        try {
            // working only ever holds the input or a copy that passed structural validation.
            ClassNode working = input;
            int applied = 0;
            for (int pass = 0; pass < MAX_LIFT_PASSES; pass++) {
                // Plans are recomputed from the current working copy on every pass, so their
                // ordinals and fingerprints describe the code as left by the previous pass.
                List<EquipmentLiftPlan> plans = EquipmentLiftAnalyzer.analyze(working);
                if (plans.isEmpty()) {
                    break;
                }
                // Edits go to a fresh copy, so a pass that fails validation can be dropped without
                // touching working or input.
                ClassNode candidate = copyOf(working);
                int passApplied = applyPlans(candidate, plans);
                // Plans existed but each was rejected by its fingerprint check or its apply
                // method; another pass would start from the same code, so the loop ends.
                if (passApplied == 0) {
                    break;
                }
                // One invalid pass discards the whole lift, including earlier passes that
                // validated, and the class is returned as it came in.
                if (!EquipmentLiftAnalyzer.isStructurallyValid(candidate)) {
                    return input;
                }
                working = candidate;
                applied += passApplied;
            }
            // Nothing was applied, so the original node is returned rather than an equivalent
            // copy.
            if (applied == 0) {
                return input;
            }

            // One more round on a throwaway copy: if a plan still applies, the result is not a
            // fixed point, as when all MAX_LIFT_PASSES rounds kept applying plans, so the class is
            // returned unchanged with a warning.
            ClassNode probe = copyOf(working);
            List<EquipmentLiftPlan> remaining = EquipmentLiftAnalyzer.analyze(probe);
            if (!remaining.isEmpty() && applyPlans(probe, remaining) > 0) {
                LOGGER.log(
                        System.Logger.Level.WARNING,
                        "Equipment semantic lifting exceeded its fixed-point budget for " + input.name
                );
                return input;
            }

            // Only the first successful lift in the whole run logs at INFO; every later one, and
            // this one too, is reported at DEBUG below.
            if (FIRST_APPLIED_LOGGED.compareAndSet(false, true)) {
                LOGGER.log(
                        System.Logger.Level.INFO,
                        "First automatic effective-equipment semantic lift applied; "
                                + "remaining applications are logged at DEBUG"
                );
            }

            // System.Logger formats the {0} and {1} placeholders with the applied count and the
            // class name that follow.
            LOGGER.log(
                    System.Logger.Level.DEBUG,
                    "Lifted {0} equipment semantics in {1}",
                    applied,
                    input.name
            );
            return working;
        } catch (Exception | LinkageError exception) {
            LOGGER.log(
                    System.Logger.Level.WARNING,
                    "Equipment semantic lifting skipped for " + input.name,
                    exception
            );
            return input;
        }
    }

    /**
     * Builds an independent ClassNode by replaying source through the visitor API into a new ASM9
     * node; the copy has its own method and instruction nodes, which is what lets transform
     * discard a failed pass.
     */
    private static ClassNode copyOf(ClassNode source) {
        ClassNode copy = new ClassNode(Opcodes.ASM9);
        source.accept(copy);
        return copy;
    }

    /**
     * Votes YES for every class offered; which classes reach transform is decided solely by
     * targets().
     */
    @Override
    public TransformerVoteResult castVote(ITransformerVotingContext context) {
        return TransformerVoteResult.YES;
    }

    @Override
    public Set<Target<ClassNode>> targets() {
        return targets;
    }

    /**
     * Works on whole classes, so transform receives ClassNode trees.
     */
    @Override
    public TargetType<ClassNode> getTargetType() {
        return TargetType.CLASS;
    }

    /**
     * Applies each plan in list order to owner in place and returns how many succeeded. A plan is
     * skipped when its method is missing or its current fingerprint differs from the one recorded
     * at analysis, which also happens when an earlier plan in the same list has already changed
     * that method; such plans are seen again in the next analysis pass. Each variant goes to its
     * own apply method, and a false return adds nothing to the count.
     */
    static int applyPlans(ClassNode owner, List<EquipmentLiftPlan> plans) {
        int applied = 0;
        for (EquipmentLiftPlan plan : plans) {
            MethodNode method = findMethod(owner, plan.methodName(), plan.methodDescriptor());
            if (method == null ||
                    !EquipmentLiftAnalyzer.fingerprint(method).equals(plan.methodFingerprint())) {
                continue;
            }

            if (plan instanceof EquipmentLiftPlan.VisualGuardedRender visual &&
                    applyVisualGuardedRender(owner, method, visual)) {
                applied++;
            } else if (plan instanceof EquipmentLiftPlan.StatefulArmorCache cache &&
                    applyStatefulArmorCache(owner, cache)) {
                applied++;
            } else if (plan instanceof EquipmentLiftPlan.Any any &&
                    applyAny(method, any)) {
                applied++;
            } else if (plan instanceof EquipmentLiftPlan.Fold fold &&
                    applyFold(owner, method, fold)) {
                applied++;
            } else if (plan instanceof EquipmentLiftPlan.Column column &&
                    applyColumn(owner, method, column)) {
                applied++;
            } else if (plan instanceof EquipmentLiftPlan.GuardedAction guarded &&
                    applyGuardedAction(owner, method, guarded)) {
                applied++;
            } else if (plan instanceof EquipmentLiftPlan.ReturningGuardedAction returningGuarded &&
                    applyReturningGuardedAction(owner, method, returningGuarded)) {
                applied++;
            } else if (plan instanceof EquipmentLiftPlan.IndependentAnySet independent &&
                    applyIndependentAnySet(method, independent)) {
                applied++;
            } else if (plan instanceof EquipmentLiftPlan.StackOperation operation &&
                    applyStackOperation(owner, method, operation)) {
                applied++;
            } else if (plan instanceof EquipmentLiftPlan.ArmorColumnIteration armorColumn &&
                    applyArmorColumnIteration(owner, method, armorColumn)) {
                applied++;
            } else if (plan instanceof EquipmentLiftPlan.ArmorIteration iteration &&
                    applyArmorIteration(owner, method, iteration)) {
                applied++;
            } else if (plan instanceof EquipmentLiftPlan.SetFold setFold &&
                    applySetFold(owner, method, setFold)) {
                applied++;
            } else if (plan instanceof EquipmentLiftPlan.Discovery discovery &&
                    applyDiscovery(owner, method, discovery)) {
                applied++;
            }
        }

        return applied;
    }

    /**
     * Moves cache regions of several instance methods into static helpers and routes them,
     * together with the construction of the cache's state objects, through
     * StatefulArmorCacheRuntime under the plan key. Validation of the accessor, the constructor,
     * every state field and every method, and construction of all helpers, wrappers and the
     * factory, happen before owner is touched; only when all of that succeeds are methods
     * rewritten, new methods added and every state-field read redirected, so a false return leaves
     * owner as it was.
     */
    private static boolean applyStatefulArmorCache(
            ClassNode owner,
            EquipmentLiftPlan.StatefulArmorCache plan
    ) {
        // An interface has no instance fields to cache, and a blank key, missing accessor or empty
        // field or method list leaves nothing to route, so these are refused first.
        if ((owner.access & Opcodes.ACC_INTERFACE) != 0 ||
                plan.planKey() == null || plan.planKey().isBlank() ||
                plan.equipmentOwnerAccessor() == null ||
                plan.stateFields().isEmpty() ||
                plan.methods().isEmpty()) {
            return false;
        }

        EquipmentLiftPlan.EquipmentOwnerAccessor accessor = plan.equipmentOwnerAccessor();
        Type accessorType;
        try {
            // A malformed accessor descriptor makes Type.getMethodType throw
            // IllegalArgumentException, which becomes a plain refusal.
            accessorType = Type.getMethodType(accessor.descriptor());
        } catch (IllegalArgumentException exception) {
            return false;
        }
        if (accessor.owner() == null || accessor.owner().isBlank() ||
                accessor.name() == null || accessor.name().isBlank() ||
                accessor.name().equals("<init>") ||
                accessorType.getArgumentTypes().length != 0 ||
                !isReferenceType(accessorType.getReturnType()) ||
                (accessor.opcode() != Opcodes.INVOKEVIRTUAL &&
                        accessor.opcode() != Opcodes.INVOKEINTERFACE &&
                        accessor.opcode() != Opcodes.INVOKESPECIAL)) {
            return false;
        }

        // The constructor must be unchanged since analysis, because each field's factory slice is
        // addressed by ordinals into its executable list.
        MethodNode constructor = findMethod(owner, "<init>", plan.constructorDescriptor());
        if (constructor == null ||
                !EquipmentLiftAnalyzer.fingerprint(constructor).equals(plan.constructorFingerprint())) {
            return false;
        }

        List<AbstractInsnNode> constructorReal = EquipmentLiftAnalyzer.executable(constructor);
        // fields gathers the matched field nodes, fieldKeys rejects a field listed twice,
        // occupiedFactoryOrdinals rejects overlapping slices, and expectedWrites maps each planned
        // PUTFIELD node to its field's position in the plan.
        List<FieldNode> fields = new ArrayList<>(plan.stateFields().size());
        Set<String> fieldKeys = new HashSet<>();
        Set<Integer> occupiedFactoryOrdinals = new HashSet<>();
        Map<FieldInsnNode, Integer> expectedWrites = new HashMap<>();
        for (int fieldIndex = 0; fieldIndex < plan.stateFields().size(); fieldIndex++) {
            EquipmentLiftPlan.StatefulCacheField stateField = plan.stateFields().get(fieldIndex);
            // Duplicate fields are detected by name and descriptor joined with a NUL separator.
            if (stateField.name() == null || stateField.name().isBlank() ||
                    stateField.descriptor() == null ||
                    !fieldKeys.add(stateField.name() + '\0' + stateField.descriptor())) {
                return false;
            }

            Type fieldType;
            try {
                fieldType = Type.getType(stateField.descriptor());
            } catch (IllegalArgumentException exception) {
                return false;
            }
            // The factory stores state in an Object[] and reads go back through an
            // Object-returning runtime call followed by CHECKCAST, so only object and array fields
            // qualify.
            if (!isReferenceType(fieldType)) {
                return false;
            }

            FieldNode field = findField(owner, stateField.name(), stateField.descriptor());
            // Only private, final instance fields present in owner under the given name and
            // descriptor are accepted.
            if (field == null ||
                    (field.access & Opcodes.ACC_STATIC) != 0 ||
                    (field.access & Opcodes.ACC_PRIVATE) == 0 ||
                    (field.access & Opcodes.ACC_FINAL) == 0) {
                return false;
            }

            // Example: a constructor whose executable list is ALOAD 0, INVOKESPECIAL super, ALOAD
            // 0, NEW T, DUP, INVOKESPECIAL T.<init>()V, PUTFIELD f has start 3 and end 5; ordinal
            // 2 must be the ALOAD 0 receiver and ordinal 6 the PUTFIELD to exactly this field, and
            // end + 1 must lie inside the list.
            int start = stateField.factoryStartOrdinal();
            int end = stateField.factoryEndOrdinal();
            if (start <= 0 || end < start || end + 1 >= constructorReal.size() ||
                    !(constructorReal.get(start - 1) instanceof VarInsnNode receiver) ||
                    receiver.getOpcode() != Opcodes.ALOAD || receiver.var != 0 ||
                    !(constructorReal.get(end + 1) instanceof FieldInsnNode write) ||
                    write.getOpcode() != Opcodes.PUTFIELD ||
                    !write.owner.equals(owner.name) ||
                    !write.name.equals(stateField.name()) ||
                    !write.desc.equals(stateField.descriptor()) ||
                    !safeStateFactorySlice(constructorReal, start, end)) {
                return false;
            }
            // Marking every ordinal rejects a slice that overlaps another field's slice, such as
            // 3..5 and 5..7.
            for (int ordinal = start; ordinal <= end; ordinal++) {
                if (!occupiedFactoryOrdinals.add(ordinal)) {
                    return false;
                }
            }
            // The PUTFIELD node itself is the key, so the write scan can tell the planned store
            // from any other store to the same field.
            expectedWrites.put(write, fieldIndex);
            fields.add(field);
        }
        // Any write besides the planned constructor stores, or a planned store that has
        // disappeared, refuses the plan before any method is built.
        if (!hasOnlyExpectedStateFieldWrites(owner, plan.stateFields(), expectedWrites)) {
            return false;
        }

        // Rewrites are collected here and carried out only after every method and the factory have
        // been built.
        List<StatefulMethodRewrite> rewrites = new ArrayList<>(plan.methods().size());
        Set<String> methodKeys = new HashSet<>();
        // reservedNames starts with every existing method name and grows with each name handed
        // out, so generated names never equal an existing method's name or each other.
        Set<String> reservedNames = new HashSet<>();
        for (MethodNode candidate : owner.methods) {
            reservedNames.add(candidate.name);
        }
        // The factory name is reserved before any method helper, using the literal base name
        // factory and the constructor's fingerprint.
        String factoryName = reserveStatefulHelperName(
                reservedNames,
                "factory",
                plan.constructorFingerprint()
        );
        int refreshCount = 0;
        for (EquipmentLiftPlan.StatefulCacheMethod cacheMethod : plan.methods()) {
            // Each cache method must be fully described and listed once, identified by name and
            // descriptor joined with a NUL separator.
            if (cacheMethod.name() == null || cacheMethod.descriptor() == null ||
                    cacheMethod.fingerprint() == null || cacheMethod.role() == null ||
                    !methodKeys.add(cacheMethod.name() + '\0' + cacheMethod.descriptor())) {
                return false;
            }

            MethodNode source = findMethod(owner, cacheMethod.name(), cacheMethod.descriptor());
            // A missing method gets an empty list so the bounds checks below need no null test of
            // their own.
            List<AbstractInsnNode> sourceReal = source == null
                    ? List.<AbstractInsnNode>of()
                    : EquipmentLiftAnalyzer.executable(source);
            // The wrapper loads this, so only instance methods qualify; synchronized, native and
            // abstract methods, methods with exception handlers and non-void methods are refused,
            // as are regions outside the list or whose last ordinal is not a plain RETURN.
            // Example: regionStart 4 and returnOrdinal 9 need at least ten executable instructions
            // with RETURN at index 9.
            if (source == null ||
                    (source.access & (Opcodes.ACC_STATIC | Opcodes.ACC_SYNCHRONIZED |
                            Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT)) != 0 ||
                    source.tryCatchBlocks != null && !source.tryCatchBlocks.isEmpty() ||
                    Type.getReturnType(source.desc) != Type.VOID_TYPE ||
                    !EquipmentLiftAnalyzer.fingerprint(source).equals(cacheMethod.fingerprint()) ||
                    cacheMethod.regionStartOrdinal() < 0 ||
                    cacheMethod.returnOrdinal() < cacheMethod.regionStartOrdinal() ||
                    cacheMethod.returnOrdinal() >= sourceReal.size() ||
                    sourceReal.get(cacheMethod.returnOrdinal()).getOpcode() != Opcodes.RETURN) {
                return false;
            }

            // The REFRESH method must be the plan's own method, unchanged, and its region must
            // span the whole body from ordinal 0 to the last instruction.
            if (cacheMethod.role() == EquipmentLiftPlan.StatefulCacheRole.REFRESH) {
                refreshCount++;
                if (!source.name.equals(plan.methodName()) ||
                        !source.desc.equals(plan.methodDescriptor()) ||
                        !cacheMethod.fingerprint().equals(plan.methodFingerprint()) ||
                        cacheMethod.regionStartOrdinal() != 0 ||
                        cacheMethod.returnOrdinal() != sourceReal.size() - 1) {
                    return false;
                }
            }

            // Helper names combine the source name with the first 12 fingerprint characters, plus
            // a numeric suffix on collision.
            String helperName = reserveStatefulHelperName(
                    reservedNames,
                    source.name,
                    cacheMethod.fingerprint()
            );
            // Helper and wrapper are both built before the null check; statefulWrapper itself
            // returns null for a null helper, so one check covers both.
            MethodNode helper = copyStatefulRegionToStaticHelper(
                    owner,
                    source,
                    sourceReal,
                    helperName,
                    cacheMethod.regionStartOrdinal(),
                    cacheMethod.returnOrdinal()
            );
            InsnList wrapper = statefulWrapper(
                    owner,
                    source,
                    helper,
                    plan,
                    factoryName,
                    cacheMethod.role()
            );
            if (helper == null || wrapper == null) {
                return false;
            }

            rewrites.add(new StatefulMethodRewrite(
                    source,
                    helper,
                    wrapper,
                    cacheMethod.regionStartOrdinal(),
                    cacheMethod.returnOrdinal()
            ));
        }
        // Exactly one REFRESH method must be present; none or several refuse the whole plan.
        if (refreshCount != 1) {
            return false;
        }

        // Builds the static method that recreates the state objects from the constructor slices;
        // the REFRESH wrapper passes it to runCacheRefresh through a factory lambda.
        MethodNode factory = createStatefulFactory(
                constructorReal,
                plan.stateFields(),
                factoryName
        );
        if (factory == null) {
            return false;
        }

        // From here on owner changes: each region is replaced by its wrapper and its helper added,
        // then the factory, then the reads.
        for (StatefulMethodRewrite rewrite : rewrites) {
            replaceWithStatefulWrapper(
                    rewrite.source(),
                    rewrite.wrapper(),
                    rewrite.regionStartOrdinal(),
                    rewrite.returnOrdinal()
            );
            owner.methods.add(rewrite.helper());
        }
        owner.methods.add(factory);
        // Runs after the helpers are added, so reads copied into them are redirected along with
        // reads in every other method.
        rewriteStatefulCacheReads(owner, plan.planKey(), plan.stateFields());
        return true;
    }

    /**
     * Accepts only slices that build exactly one object from constants: NEW, DUP, ACONST_NULL, the
     * constant opcodes, LDC, IntInsnNode pushes and INVOKESPECIAL <init>, beginning with the NEW
     * and ending with the constructor call. With no locals, fields or other calls, the factory can
     * replay the slice in a static method with no receiver or arguments. Example: NEW T, DUP,
     * ICONST_2, INVOKESPECIAL T.<init>(I)V passes; adding ALOAD 1 fails.
     */
    private static boolean safeStateFactorySlice(
            List<AbstractInsnNode> real,
            int start,
            int end
    ) {
        int allocations = 0;
        int constructors = 0;
        for (int ordinal = start; ordinal <= end; ordinal++) {
            AbstractInsnNode instruction = real.get(ordinal);
            if (instruction instanceof TypeInsnNode type) {
                if (type.getOpcode() != Opcodes.NEW) {
                    return false;
                }
                allocations++;
            } else if (instruction instanceof MethodInsnNode invocation) {
                if (invocation.getOpcode() != Opcodes.INVOKESPECIAL ||
                        !invocation.name.equals("<init>")) {
                    return false;
                }
                constructors++;
            } else if (instruction instanceof LdcInsnNode ||
                    instruction instanceof IntInsnNode) {
                continue;
            } else if (instruction instanceof InsnNode) {
                int opcode = instruction.getOpcode();
                if (opcode != Opcodes.DUP &&
                        opcode != Opcodes.ACONST_NULL &&
                        !(opcode >= Opcodes.ICONST_M1 && opcode <= Opcodes.DCONST_1)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        // One NEW and one <init>, at the two ends; a nested allocation such as NEW A, DUP, NEW B,
        // DUP, INVOKESPECIAL B.<init>, INVOKESPECIAL A.<init> counts two of each and is refused.
        return allocations == 1 && constructors == 1 &&
                real.get(start) instanceof TypeInsnNode allocation &&
                allocation.getOpcode() == Opcodes.NEW &&
                real.get(end) instanceof MethodInsnNode constructor &&
                constructor.name.equals("<init>");
    }

    /**
     * Scans every method for field instructions on owner's state fields. Each PUTFIELD must be a
     * planned write and sit in a constructor, any other access must be a GETFIELD (static access
     * refuses), and every planned write must be seen. Example: a method that does PUTFIELD on a
     * state field outside <init> returns false.
     */
    private static boolean hasOnlyExpectedStateFieldWrites(
            ClassNode owner,
            List<EquipmentLiftPlan.StatefulCacheField> stateFields,
            Map<FieldInsnNode, Integer> expectedWrites
    ) {
        Set<String> keys = new HashSet<>();
        for (EquipmentLiftPlan.StatefulCacheField field : stateFields) {
            keys.add(field.name() + '\0' + field.descriptor());
        }

        Set<FieldInsnNode> observed = new HashSet<>();
        for (MethodNode method : owner.methods) {
            for (AbstractInsnNode instruction : method.instructions) {
                if (!(instruction instanceof FieldInsnNode field) ||
                        !field.owner.equals(owner.name) ||
                        !keys.contains(field.name + '\0' + field.desc)) {
                    continue;
                }
                if (field.getOpcode() == Opcodes.PUTFIELD) {
                    if (!expectedWrites.containsKey(field) ||
                            !method.name.equals("<init>")) {
                        return false;
                    }
                    observed.add(field);
                } else if (field.getOpcode() != Opcodes.GETFIELD) {
                    return false;
                }
            }
        }
        // observed holds only planned nodes, so equal sizes show that every planned write is still
        // present.
        return observed.size() == expectedWrites.size();
    }

    /**
     * Copies the executable instructions from startOrdinal to returnOrdinal of source into a new
     * private static synthetic void method taking owner followed by source's parameters. Because
     * owner takes slot 0 where this was, every argument keeps its slot, so local instructions are
     * cloned unchanged. Jumps must land inside the region and get fresh labels; a switch or
     * outward jump returns null.
     */
    private static MethodNode copyStatefulRegionToStaticHelper(
            ClassNode owner,
            MethodNode source,
            List<AbstractInsnNode> real,
            String helperName,
            int startOrdinal,
            int returnOrdinal
    ) {
        Type[] originalArguments = Type.getArgumentTypes(source.desc);
        Type[] helperArguments = new Type[originalArguments.length + 1];
        helperArguments[0] = Type.getObjectType(owner.name);
        System.arraycopy(originalArguments, 0, helperArguments, 1, originalArguments.length);
        String helperDescriptor = Type.getMethodDescriptor(Type.VOID_TYPE, helperArguments);
        // The helper declares the same checked exceptions as the source method.
        String[] exceptions = source.exceptions == null
                ? null
                : source.exceptions.toArray(String[]::new);
        MethodNode helper = new MethodNode(
                Opcodes.ASM9,
                Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
                helperName,
                helperDescriptor,
                null,
                exceptions
        );
        // Maps each label to the ordinal of the next executable instruction, so a jump target can
        // be compared with the region bounds.
        Map<LabelNode, Integer> targetOrdinals = statefulTargetOrdinals(source);
        Map<Integer, LabelNode> labels = new HashMap<>();
        for (int ordinal = startOrdinal; ordinal <= returnOrdinal; ordinal++) {
            AbstractInsnNode instruction = real.get(ordinal);
            if (instruction instanceof JumpInsnNode jump) {
                Integer target = targetOrdinals.get(jump.label);
                if (target == null ||
                        target < startOrdinal || target > returnOrdinal) {
                    return null;
                }
                // One new label per distinct target ordinal, even when several source labels point
                // at the same instruction.
                labels.computeIfAbsent(target, ignored -> new LabelNode());
            } else if (instruction instanceof TableSwitchInsnNode ||
                    instruction instanceof LookupSwitchInsnNode) {
                return null;
            }
        }

        // Second pass emits the region, placing each new label before the instruction at its
        // ordinal and retargeting jumps; other instructions are cloned with an empty label map,
        // since within the region only jumps refer to labels.
        for (int ordinal = startOrdinal; ordinal <= returnOrdinal; ordinal++) {
            LabelNode label = labels.get(ordinal);
            if (label != null) {
                helper.instructions.add(label);
            }
            AbstractInsnNode instruction = real.get(ordinal);
            if (instruction instanceof JumpInsnNode jump) {
                Integer target = targetOrdinals.get(jump.label);
                helper.instructions.add(new JumpInsnNode(jump.getOpcode(), labels.get(target)));
            } else {
                helper.instructions.add(instruction.clone(new HashMap<>()));
            }
        }
        // Slots are unchanged, so maxLocals is inherited; maxStack gets a floor of 8.
        helper.maxLocals = source.maxLocals;
        helper.maxStack = Math.max(8, source.maxStack);
        return helper;
    }

    /**
     * Labels take the ordinal of the next instruction with a non-negative opcode; frames and line
     * numbers are skipped without being counted, and labels after the last instruction take the
     * instruction count. Example: L0, ALOAD 0, L1, LINE, L2, RETURN gives L0 → 0 and both L1 and
     * L2 → 1.
     */
    private static Map<LabelNode, Integer> statefulTargetOrdinals(MethodNode method) {
        Map<LabelNode, Integer> targets = new HashMap<>();
        List<LabelNode> pending = new ArrayList<>();
        int ordinal = 0;
        for (AbstractInsnNode instruction : method.instructions) {
            if (instruction instanceof LabelNode label) {
                pending.add(label);
                continue;
            }
            if (instruction.getOpcode() >= 0) {
                for (LabelNode pendingLabel : pending) {
                    targets.put(pendingLabel, ordinal);
                }
                pending.clear();
                ordinal++;
            }
        }
        for (LabelNode label : pending) {
            targets.put(label, ordinal);
        }
        return targets;
    }

    /**
     * Builds the code that replaces a cached region: this, the accessor result on this, the plan
     * key, a factory lambda for REFRESH, then a CacheStep lambda capturing this and every
     * argument, then runCacheRefresh or runCacheDispatch and RETURN. Trace for REFRESH with one
     * int argument: this, owner, key, factory, then this and the int are captured, leaving this,
     * owner, key, factory, step for the call.
     */
    private static InsnList statefulWrapper(
            ClassNode owner,
            MethodNode source,
            MethodNode helper,
            EquipmentLiftPlan.StatefulArmorCache plan,
            String factoryName,
            EquipmentLiftPlan.StatefulCacheRole role
    ) {
        if (helper == null || role == null) {
            return null;
        }

        EquipmentLiftPlan.EquipmentOwnerAccessor accessor = plan.equipmentOwnerAccessor();
        InsnList wrapper = new InsnList();
        // Two loads of this: one stays as the runtime's first argument, the other is consumed by
        // the accessor call.
        wrapper.add(new VarInsnNode(Opcodes.ALOAD, 0));
        wrapper.add(new VarInsnNode(Opcodes.ALOAD, 0));
        wrapper.add(new MethodInsnNode(
                accessor.opcode(),
                accessor.owner(),
                accessor.name(),
                accessor.descriptor(),
                accessor.interfaceOwner()
        ));
        wrapper.add(new LdcInsnNode(plan.planKey()));

        if (role == EquipmentLiftPlan.StatefulCacheRole.REFRESH) {
            String factorySam = "()[Ljava/lang/Object;";
            // The factory lambda captures nothing; its single method ()[Ljava/lang/Object; is
            // implemented by the static factory built from the constructor slices.
            wrapper.add(new InvokeDynamicInsnNode(
                    "create",
                    "()L" + STATEFUL_CACHE_FACTORY_OWNER + ';',
                    LAMBDA_METAFACTORY,
                    Type.getMethodType(factorySam),
                    staticImplementationHandle(owner, factoryName, factorySam),
                    Type.getMethodType(factorySam)
            ));
        }

        Type[] originalArguments = Type.getArgumentTypes(source.desc);
        List<Type> captureTypes = new ArrayList<>(originalArguments.length + 1);
        captureTypes.add(Type.getObjectType(owner.name));
        wrapper.add(new VarInsnNode(Opcodes.ALOAD, 0));
        // Arguments start at slot 1 after this, and long and double take two slots, so for (JI)V
        // the loads are LLOAD 1 then ILOAD 3.
        int local = 1;
        for (Type argument : originalArguments) {
            captureTypes.add(argument);
            wrapper.add(new VarInsnNode(argument.getOpcode(Opcodes.ILOAD), local));
            local += argument.getSize();
        }
        String stepSam = "()V";
        // The call site's parameters, owner type then each argument type, match the helper's
        // parameters, so run()V calls the helper with everything already captured.
        wrapper.add(new InvokeDynamicInsnNode(
                "run",
                Type.getMethodDescriptor(
                        Type.getObjectType(STATEFUL_CACHE_STEP_OWNER),
                        captureTypes.toArray(Type[]::new)
                ),
                LAMBDA_METAFACTORY,
                Type.getMethodType(stepSam),
                staticImplementationHandle(owner, helper.name, helper.desc),
                Type.getMethodType(stepSam)
        ));

        String runtimeName;
        String runtimeDescriptor;
        // REFRESH passes the factory as an extra argument; other roles dispatch through the cache
        // state without one.
        if (role == EquipmentLiftPlan.StatefulCacheRole.REFRESH) {
            runtimeName = "runCacheRefresh";
            runtimeDescriptor =
                    "(Ljava/lang/Object;" +
                            "Ljava/lang/Object;" +
                            "Ljava/lang/String;" +
                            "L" + STATEFUL_CACHE_FACTORY_OWNER + ';' +
                            "L" + STATEFUL_CACHE_STEP_OWNER + ';' +
                            ")V";
        } else {
            runtimeName = "runCacheDispatch";
            runtimeDescriptor =
                    "(Ljava/lang/Object;" +
                            "Ljava/lang/Object;" +
                            "Ljava/lang/String;" +
                            "L" + STATEFUL_CACHE_STEP_OWNER + ';' +
                            ")V";
        }
        wrapper.add(new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                STATEFUL_CACHE_RUNTIME_OWNER,
                runtimeName,
                runtimeDescriptor,
                false
        ));
        wrapper.add(new InsnNode(Opcodes.RETURN));
        return wrapper;
    }

    /**
     * Builds a private static synthetic method returning Object[] with one slot per state field,
     * filling slot i by replaying field i's constructor slice. With two fields the body is
     * ICONST_2, ANEWARRAY Object, DUP, ICONST_0, slice 0, AASTORE, DUP, ICONST_1, slice 1,
     * AASTORE, ARETURN. Array order follows the plan's field order, which is the index
     * rewriteStatefulCacheReads passes to contextualField.
     */
    private static MethodNode createStatefulFactory(
            List<AbstractInsnNode> constructorReal,
            List<EquipmentLiftPlan.StatefulCacheField> fields,
            String factoryName
    ) {
        MethodNode factory = new MethodNode(
                Opcodes.ASM9,
                Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
                factoryName,
                "()[Ljava/lang/Object;",
                null,
                null
        );
        addIntegerConstant(factory.instructions, fields.size());
        factory.instructions.add(new TypeInsnNode(Opcodes.ANEWARRAY, "java/lang/Object"));
        for (int index = 0; index < fields.size(); index++) {
            EquipmentLiftPlan.StatefulCacheField field = fields.get(index);
            factory.instructions.add(new InsnNode(Opcodes.DUP));
            addIntegerConstant(factory.instructions, index);
            // A fresh label map per field; accepted slices hold no jumps or labels, so it is only
            // needed by clone.
            Map<LabelNode, LabelNode> labels = new HashMap<>();
            for (int ordinal = field.factoryStartOrdinal(); ordinal <= field.factoryEndOrdinal(); ordinal++) {
                factory.instructions.add(constructorReal.get(ordinal).clone(labels));
            }
            factory.instructions.add(new InsnNode(Opcodes.AASTORE));
        }
        factory.instructions.add(new InsnNode(Opcodes.ARETURN));
        // No locals: the slices contain no local loads or stores and the method is static with no
        // parameters.
        factory.maxLocals = 0;
        factory.maxStack = 8;
        return factory;
    }

    /**
     * Inserts the wrapper before the region's first instruction, then deletes every node from
     * there through the terminal RETURN, labels, frames and line numbers included. Since labels
     * inside the region can vanish, the local variable table and its type annotations are dropped
     * rather than left pointing at removed labels. The region is looked up again by ordinal in the
     * method's current executable list.
     */
    private static void replaceWithStatefulWrapper(
            MethodNode method,
            InsnList wrapper,
            int startOrdinal,
            int returnOrdinal
    ) {
        List<AbstractInsnNode> real = EquipmentLiftAnalyzer.executable(method);
        AbstractInsnNode start = real.get(startOrdinal);
        AbstractInsnNode terminal = real.get(returnOrdinal);
        method.instructions.insertBefore(start, wrapper);
        for (AbstractInsnNode cursor = start; cursor != null; ) {
            AbstractInsnNode next = cursor.getNext();
            method.instructions.remove(cursor);
            if (cursor == terminal) {
                break;
            }
            cursor = next;
        }
        method.localVariables = null;
        method.visibleLocalVariableAnnotations = null;
        method.invisibleLocalVariableAnnotations = null;
        // maxLocals must cover this plus the arguments the wrapper loads. maxStack grows to
        // maxLocals + 5, which covers the wrapper's deepest point: this, owner, key and factory
        // (four values) plus this and the captured arguments (one plus the argument slots, at most
        // maxLocals).
        method.maxLocals = Math.max(
                method.maxLocals,
                1 + argumentLocalSize(Type.getArgumentTypes(method.desc))
        );
        method.maxStack = Math.max(method.maxStack, method.maxLocals + 5);
    }

    /**
     * Replaces every GETFIELD of a state field, in every method of owner, with a call to
     * contextualField(receiver, field value, plan key, index) followed by a cast to the field
     * type. Trace: obj → DUP → obj, obj → GETFIELD → obj, value → key and index → obj, value, key,
     * i → call → Object → CHECKCAST, one value as before. The index is the field's position in the
     * plan, matching the factory's array slot.
     */
    private static void rewriteStatefulCacheReads(
            ClassNode owner,
            String planKey,
            List<EquipmentLiftPlan.StatefulCacheField> stateFields
    ) {
        Map<String, Integer> fieldIndices = new HashMap<>();
        for (int index = 0; index < stateFields.size(); index++) {
            EquipmentLiftPlan.StatefulCacheField field = stateFields.get(index);
            fieldIndices.put(field.name() + '\0' + field.descriptor(), index);
        }

        for (MethodNode method : owner.methods) {
            boolean rewritten = false;
            // next is read before any edit because the current node is removed from the list.
            for (AbstractInsnNode cursor = method.instructions.getFirst(); cursor != null; ) {
                AbstractInsnNode next = cursor.getNext();
                if (cursor instanceof FieldInsnNode field &&
                        field.getOpcode() == Opcodes.GETFIELD &&
                        field.owner.equals(owner.name)) {
                    Integer fieldIndex = fieldIndices.get(field.name + '\0' + field.desc);
                    if (fieldIndex != null) {
                        InsnList contextual = new InsnList();
                        contextual.add(new InsnNode(Opcodes.DUP));
                        contextual.add(new FieldInsnNode(
                                Opcodes.GETFIELD,
                                field.owner,
                                field.name,
                                field.desc
                        ));
                        contextual.add(new LdcInsnNode(planKey));
                        addIntegerConstant(contextual, fieldIndex);
                        contextual.add(new MethodInsnNode(
                                Opcodes.INVOKESTATIC,
                                STATEFUL_CACHE_RUNTIME_OWNER,
                                "contextualField",
                                "(Ljava/lang/Object;" +
                                        "Ljava/lang/Object;" +
                                        "Ljava/lang/String;" +
                                        "I)Ljava/lang/Object;",
                                false
                        ));
                        Type fieldType = Type.getType(field.desc);
                        // CHECKCAST takes an internal name for classes but a descriptor for
                        // arrays, so a String[] field casts with [Ljava/lang/String;.
                        contextual.add(new TypeInsnNode(
                                Opcodes.CHECKCAST,
                                fieldType.getSort() == Type.ARRAY
                                        ? fieldType.getDescriptor()
                                        : fieldType.getInternalName()
                        ));
                        method.instructions.insertBefore(field, contextual);
                        method.instructions.remove(field);
                        rewritten = true;
                    }
                }
                cursor = next;
            }
            if (rewritten) {
                // At most three extra values are live at once, the receiver copy, key and index
                // above the value, so maxStack rises by 3 with a floor of 4.
                method.maxStack = Math.max(method.maxStack + 3, 4);
            }
        }
    }

    /**
     * Picks the shortest push: -1 to 5 use ICONST_M1 to ICONST_5 (value 3 gives ICONST_M1 + 4,
     * which is ICONST_3), -128 to 127 use BIPUSH, -32768 to 32767 use SIPUSH and anything else
     * LDC. Example: 100 uses BIPUSH, 1000 SIPUSH and 40000 LDC.
     */
    private static void addIntegerConstant(InsnList instructions, int value) {
        if (value >= -1 && value <= 5) {
            instructions.add(new InsnNode(Opcodes.ICONST_M1 + 1 + value));
        } else if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE) {
            instructions.add(new IntInsnNode(Opcodes.BIPUSH, value));
        } else if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE) {
            instructions.add(new IntInsnNode(Opcodes.SIPUSH, value));
        } else {
            instructions.add(new LdcInsnNode(value));
        }
    }

    /**
     * Object and array sorts count; primitives and void do not.
     */
    private static boolean isReferenceType(Type type) {
        return type.getSort() == Type.OBJECT || type.getSort() == Type.ARRAY;
    }

    /**
     * First field matching both name and descriptor, or null.
     */
    private static FieldNode findField(ClassNode owner, String name, String descriptor) {
        for (FieldNode field : owner.fields) {
            if (field.name.equals(name) && field.desc.equals(descriptor)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Derives phantomEquipment$semanticBody$state$ plus the first 12 fingerprint characters, $ and
     * the original name, then appends $1, $2 and so on until reservedNames accepts it; add both
     * tests and reserves the name. Example: with base and base$1 taken, base$2 is returned. A
     * fingerprint shorter than 12 characters throws from substring, which transform logs as a
     * skipped lift.
     */
    private static String reserveStatefulHelperName(
            Set<String> reservedNames,
            String originalName,
            String fingerprint
    ) {
        String base = "phantomEquipment$semanticBody$state$" +
                fingerprint.substring(0, 12) +
                '$' +
                originalName;
        String candidate = base;
        int suffix = 1;
        while (!reservedNames.add(candidate)) {
            candidate = base + '$' + suffix++;
        }
        return candidate;
    }

    /**
     * Inserts claimVisualRenderLayer(this, owner local, mask) before the first executable
     * instruction and markVisualRenderLayerAction(this, owner local) before the action start, and
     * gives the class the replay marker; the method body is otherwise kept. The mask must be
     * non-zero and fit the low four bits: 5 (0b0101) passes, 0 and 16 are refused.
     */
    private static boolean applyVisualGuardedRender(
            ClassNode owner,
            MethodNode method,
            EquipmentLiftPlan.VisualGuardedRender plan
    ) {
        List<AbstractInsnNode> real = EquipmentLiftAnalyzer.executable(method);
        if (real.isEmpty() || plan.ownerLocal() < 0 ||
                plan.actionStartOrdinal() < 0 || plan.actionStartOrdinal() >= real.size() ||
                plan.armorSlotMask() <= 0 || (plan.armorSlotMask() & ~0xF) != 0 ||
                !ensureVisualReplayMarker(owner, plan.armorSlotMask())) {
            // ensureVisualReplayMarker is tested last, so it changes the class only after the
            // other checks pass; its false return refuses the plan with the method untouched.
            return false;
        }

        InsnList claim = new InsnList();
        claim.add(new VarInsnNode(Opcodes.ALOAD, 0));
        claim.add(new VarInsnNode(Opcodes.ALOAD, plan.ownerLocal()));
        claim.add(new LdcInsnNode(plan.armorSlotMask()));
        claim.add(new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                EquipmentLiftAnalyzer.RUNTIME_OWNER,
                "claimVisualRenderLayer",
                "(Ljava/lang/Object;Ljava/lang/Object;I)V",
                false
        ));
        // The claim goes before the first executable instruction, which may follow labels or line
        // numbers at the method head.
        method.instructions.insertBefore(real.getFirst(), claim);

        InsnList action = new InsnList();
        action.add(new VarInsnNode(Opcodes.ALOAD, 0));
        action.add(new VarInsnNode(Opcodes.ALOAD, plan.ownerLocal()));
        action.add(new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                EquipmentLiftAnalyzer.RUNTIME_OWNER,
                "markVisualRenderLayerAction",
                "(Ljava/lang/Object;Ljava/lang/Object;)V",
                false
        ));
        method.instructions.insertBefore(real.get(plan.actionStartOrdinal()), action);
        // The deeper inserted sequence pushes three values: this, owner and mask.
        method.maxStack += 3;
        return true;
    }

    /**
     * Keeps one marker method per class returning the union of every mask lifted in it. An
     * existing marker is reused only when it is final and synthetic and its body is exactly LDC
     * int then IRETURN, the shape created below; its constant is ORed with the new mask, so 3 then
     * 4 leaves 7. A differently shaped method with that name and descriptor refuses the plan. The
     * replay interface is added to the interface list only if absent.
     */
    private static boolean ensureVisualReplayMarker(ClassNode owner, int armorSlotMask) {
        MethodNode existing = findMethod(
                owner,
                "phantomEquipment$semanticBody$visualReplayArmorMask",
                "()I"
        );
        if (existing != null) {
            List<AbstractInsnNode> real = EquipmentLiftAnalyzer.executable(existing);
            if ((existing.access & (Opcodes.ACC_FINAL | Opcodes.ACC_SYNTHETIC)) !=
                            (Opcodes.ACC_FINAL | Opcodes.ACC_SYNTHETIC) ||
                    real.size() != 2 ||
                    !(real.getFirst() instanceof LdcInsnNode constant) ||
                    !(constant.cst instanceof Integer previous) ||
                    real.getLast().getOpcode() != Opcodes.IRETURN) {
                return false;
            }
            constant.cst = previous | armorSlotMask;
        } else {
            MethodNode marker = new MethodNode(
                    Opcodes.ASM9,
                    Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SYNTHETIC,
                    "phantomEquipment$semanticBody$visualReplayArmorMask",
                    "()I",
                    null,
                    null
            );
            marker.instructions.add(new LdcInsnNode(armorSlotMask));
            marker.instructions.add(new InsnNode(Opcodes.IRETURN));
            marker.maxStack = 1;
            // Slot 0 holds this for the instance method.
            marker.maxLocals = 1;
            owner.methods.add(marker);
        }

        String interfaceName =
                "net/solvolin/phantomequipment/client/render/PhantomArmorRenderLayerReplay";
        if (!owner.interfaces.contains(interfaceName)) {
            owner.interfaces.add(interfaceName);
        }
        return true;
    }

    /**
     * Redirects one equipment predicate: the read's operands are duplicated before it by
     * preserveReadOperands, and the predicate call is replaced by the plan's static runtime
     * method, which receives those operands along with the read result. The plan supplies the
     * runtime method name and descriptor, which must fit that stack shape.
     */
    private static boolean applyAny(MethodNode method, EquipmentLiftPlan.Any plan) {
        List<AbstractInsnNode> real = EquipmentLiftAnalyzer.executable(method);
        if (plan.producerOrdinal() < 0 || plan.predicateOrdinal() < 0 ||
                plan.producerOrdinal() >= real.size() || plan.predicateOrdinal() >= real.size()) {
            return false;
        }

        AbstractInsnNode producer = real.get(plan.producerOrdinal());
        AbstractInsnNode predicate = real.get(plan.predicateOrdinal());
        if (!(predicate instanceof MethodInsnNode)) {
            return false;
        }

        if (!preserveReadOperands(method, real, producer, plan.source())) {
            return false;
        }
        method.instructions.set(predicate, new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                EquipmentLiftAnalyzer.RUNTIME_OWNER,
                plan.runtimeMethod(),
                plan.runtimeDescriptor(),
                false
        ));
        // Room for the two duplicated operands.
        method.maxStack += 2;
        return true;
    }

    /**
     * Leaves the operands of a read available after it. For an instance getItemBySlot, DUP2 copies
     * receiver and slot, so after the call the stack is receiver, slot, stack. getArmor(I) and
     * Inventory.getItem(I) copy receiver and index the same way. The armor-list form is handled
     * last. Returns false, with no edit, when the producer fits none of the forms.
     */
    private static boolean preserveReadOperands(
            MethodNode method,
            List<AbstractInsnNode> real,
            AbstractInsnNode producer,
            EquipmentLiftPlan.ReadSource source
    ) {
        if (source == EquipmentLiftPlan.ReadSource.ENTITY_SLOT) {
            if (producer instanceof MethodInsnNode read &&
                    (read.name.equals("getItemBySlot") && read.desc.equals(
                            "(Lnet/minecraft/world/entity/EquipmentSlot;)" +
                                    "Lnet/minecraft/world/item/ItemStack;"
                    ) && isInstanceCall(read))) {
                method.instructions.insertBefore(producer, new InsnNode(Opcodes.DUP2));
                return true;
            }
            return false;
        }

        if (source == EquipmentLiftPlan.ReadSource.INVENTORY_GET_ARMOR ||
                source == EquipmentLiftPlan.ReadSource.INVENTORY_GET_ITEM) {
            if (producer instanceof MethodInsnNode read &&
                    (source == EquipmentLiftPlan.ReadSource.INVENTORY_GET_ARMOR
                            ? read.name.equals("getArmor") &&
                            read.desc.equals("(I)Lnet/minecraft/world/item/ItemStack;")
                            : read.owner.equals("net/minecraft/world/entity/player/Inventory") &&
                            read.name.equals("getItem") &&
                            read.desc.equals("(I)Lnet/minecraft/world/item/ItemStack;")) &&
                    isInstanceCall(read)) {
                method.instructions.insertBefore(producer, new InsnNode(Opcodes.DUP2));
                return true;
            }
            return false;
        }

        int ordinal = real.indexOf(producer);
        if (ordinal >= 2 && producer instanceof MethodInsnNode read &&
                (read.name.equals("get") && read.desc.equals("(I)Ljava/lang/Object;")) &&
                real.get(ordinal - 2) instanceof FieldInsnNode armorField &&
                armorField.getOpcode() == Opcodes.GETFIELD &&
                armorField.name.equals("armor") &&
                armorField.desc.equals("Lnet/minecraft/core/NonNullList;")) {
            // Trace: holder → DUP → holder, holder → GETFIELD armor → holder, list → index →
            // holder, list, i → DUP_X1 → holder, i, list, i → get → holder, i, element. The
            // GETFIELD must sit exactly two ordinals before get, with one index push between.
            method.instructions.insertBefore(armorField, new InsnNode(Opcodes.DUP));
            method.instructions.insertBefore(producer, new InsnNode(Opcodes.DUP_X1));
            return true;
        }
        return false;
    }

    /**
     * Only calls with a receiver have the two-operand shape that DUP2 copies.
     */
    private static boolean isInstanceCall(MethodInsnNode method) {
        int opcode = method.getOpcode();
        return opcode == Opcodes.INVOKEVIRTUAL ||
                opcode == Opcodes.INVOKEINTERFACE ||
                opcode == Opcodes.INVOKESPECIAL;
    }

    /**
     * Redirects several predicates in one method. All predicates are checked first, using the
     * non-mutating canPreserveReadOperands, so a mismatch returns false before any edit; the
     * second loop then edits them from the highest predicate ordinal to the lowest. Nodes come
     * from real, taken before any change, so earlier edits do not shift later lookups.
     */
    private static boolean applyIndependentAnySet(
            MethodNode method,
            EquipmentLiftPlan.IndependentAnySet plan
    ) {
        List<AbstractInsnNode> real = EquipmentLiftAnalyzer.executable(method);
        List<EquipmentLiftPlan.AnyPredicate> predicates = new ArrayList<>(plan.predicates());
        predicates.sort((first, second) ->
                Integer.compare(second.predicateOrdinal(), first.predicateOrdinal()));
        for (EquipmentLiftPlan.AnyPredicate predicate : predicates) {
            if (predicate.producerOrdinal() < 0 || predicate.predicateOrdinal() < 0 ||
                    predicate.producerOrdinal() >= real.size() ||
                    predicate.predicateOrdinal() >= real.size()) {
                return false;
            }
            AbstractInsnNode producer = real.get(predicate.producerOrdinal());
            AbstractInsnNode terminal = real.get(predicate.predicateOrdinal());
            // ITEM_STACK_QUERY needs a method call at the predicate ordinal, which is replaced in
            // place.
            if (predicate.kind() == EquipmentLiftPlan.AnyPredicateKind.ITEM_STACK_QUERY) {
                if (!(terminal instanceof MethodInsnNode)) {
                    return false;
                }
            } else if (predicate.kind() == EquipmentLiftPlan.AnyPredicateKind.ITEM_INSTANCE_OF) {
                if (!(terminal instanceof TypeInsnNode type) ||
                        type.getOpcode() != Opcodes.INSTANCEOF ||
                        !type.desc.equals(predicate.instanceType()) ||
                        predicate.secondaryOrdinal() < 0 ||
                        predicate.secondaryOrdinal() >= real.size() ||
                        !(real.get(predicate.secondaryOrdinal()) instanceof MethodInsnNode getItem) ||
                        !getItem.owner.equals("net/minecraft/world/item/ItemStack") ||
                        !getItem.name.equals("getItem") ||
                        !getItem.desc.equals("()Lnet/minecraft/world/item/Item;")) {
                    return false;
                }
            } else {
                // ITEM_IDENTITY needs a reference-comparison jump and the getItem() call at the
                // secondary ordinal; any other kind only gets the read-operand check.
                if (predicate.kind() == EquipmentLiftPlan.AnyPredicateKind.ITEM_IDENTITY &&
                        (!(terminal instanceof JumpInsnNode comparison) ||
                                comparison.getOpcode() != Opcodes.IF_ACMPEQ &&
                                        comparison.getOpcode() != Opcodes.IF_ACMPNE ||
                                predicate.secondaryOrdinal() < 0 ||
                                predicate.secondaryOrdinal() >= real.size() ||
                                !(real.get(predicate.secondaryOrdinal()) instanceof MethodInsnNode identityGetItem) ||
                                !identityGetItem.owner.equals("net/minecraft/world/item/ItemStack") ||
                                !identityGetItem.name.equals("getItem") ||
                                !identityGetItem.desc.equals("()Lnet/minecraft/world/item/Item;"))) {
                    return false;
                }
            }
            if (!canPreserveReadOperands(real, producer, predicate.source())) {
                return false;
            }
        }
        for (EquipmentLiftPlan.AnyPredicate predicate : predicates) {
            AbstractInsnNode producer = real.get(predicate.producerOrdinal());
            AbstractInsnNode terminal = real.get(predicate.predicateOrdinal());
            if (!preserveReadOperands(method, real, producer, predicate.source())) {
                return false;
            }
            if (predicate.kind() == EquipmentLiftPlan.AnyPredicateKind.ITEM_STACK_QUERY) {
                method.instructions.set(terminal, new MethodInsnNode(
                        Opcodes.INVOKESTATIC,
                        EquipmentLiftAnalyzer.RUNTIME_OWNER,
                        predicate.runtimeMethod(),
                        predicate.runtimeDescriptor(),
                        false
                ));
                continue;
            }
            if (predicate.kind() == EquipmentLiftPlan.AnyPredicateKind.ITEM_INSTANCE_OF) {
                // getItem() becomes LDC of the tested class, so the runtime method receives the
                // stack and the Class instead of the Item, and its result takes the place of
                // INSTANCEOF.
                AbstractInsnNode getItem = real.get(predicate.secondaryOrdinal());
                method.instructions.set(
                        getItem,
                        new LdcInsnNode(Type.getObjectType(predicate.instanceType()))
                );
                method.instructions.set(terminal, new MethodInsnNode(
                        Opcodes.INVOKESTATIC,
                        EquipmentLiftAnalyzer.RUNTIME_OWNER,
                        predicate.runtimeMethod(),
                        predicate.runtimeDescriptor(),
                        false
                ));
                continue;
            }
            AbstractInsnNode getItem = real.get(predicate.secondaryOrdinal());
            JumpInsnNode comparison = (JumpInsnNode) terminal;
            // The stack stays where its item was; a runtime boolean replaces the reference comparison.
            method.instructions.set(getItem, new InsnNode(Opcodes.NOP));
            method.instructions.insertBefore(terminal, new MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    EquipmentLiftAnalyzer.RUNTIME_OWNER,
                    predicate.runtimeMethod(),
                    predicate.runtimeDescriptor(),
                    false
            ));
            // IF_ACMPEQ becomes IFNE and IF_ACMPNE becomes IFEQ on the runtime's boolean, so a
            // true result takes the branch that equal references took before.
            method.instructions.set(terminal,
                    new JumpInsnNode(
                            comparison.getOpcode() == Opcodes.IF_ACMPEQ
                                    ? Opcodes.IFNE
                                    : Opcodes.IFEQ,
                            comparison.label
                    ));
        }
        // Two extra stack slots per predicate for the duplicated operands, at least two.
        method.maxStack += Math.max(2, predicates.size() * 2);
        return true;
    }

    /**
     * Check-only counterpart of preserveReadOperands, used before any edit: getItemBySlot on an
     * instance, any instance call for the two inventory sources, and for the list form a GETFIELD
     * named armor of type NonNullList two ordinals before get.
     */
    private static boolean canPreserveReadOperands(
            List<AbstractInsnNode> real,
            AbstractInsnNode producer,
            EquipmentLiftPlan.ReadSource source
    ) {
        if (source == EquipmentLiftPlan.ReadSource.ENTITY_SLOT) {
            return producer instanceof MethodInsnNode read &&
                    (read.name.equals("getItemBySlot") && read.desc.equals(
                            "(Lnet/minecraft/world/entity/EquipmentSlot;)" +
                                    "Lnet/minecraft/world/item/ItemStack;"
                    ) && isInstanceCall(read));
        }
        if (source == EquipmentLiftPlan.ReadSource.INVENTORY_GET_ARMOR ||
                source == EquipmentLiftPlan.ReadSource.INVENTORY_GET_ITEM) {
            return producer instanceof MethodInsnNode read && isInstanceCall(read);
        }
        int ordinal = real.indexOf(producer);
        return ordinal >= 2 && producer instanceof MethodInsnNode read &&
                (read.name.equals("get") && read.desc.equals("(I)Ljava/lang/Object;")) &&
                real.get(ordinal - 2) instanceof FieldInsnNode field &&
                field.name.equals("armor") && field.desc.equals("Lnet/minecraft/core/NonNullList;");
    }

    /**
     * Replaces a guarded region, guard tests then an action ending at a merge point, with a call
     * to runFirstMatchingColumn, or runFirstMatchingSyntheticEquipmentSettlementColumn when the
     * plan sets event fanout. The call gets the owner, the armor slot mask and a GuardedActionStep
     * lambda over a helper that replays the region and reports whether the guard matched. Region
     * instructions are removed but labels stay, since outside jumps may still target them.
     */
    private static boolean applyGuardedAction(
            ClassNode owner,
            MethodNode method,
            EquipmentLiftPlan.GuardedAction plan
    ) {
        EquipmentLiftPlan.EquipmentOwnerAccessor ownerAccessor = plan.equipmentOwnerAccessor();
        // With an accessor, the owner local holds an object whose getEntity call yields the owner;
        // without one, the owner local is passed directly.
        Type resolvedOwnerType = ownerAccessor == null
                ? null
                : guardedActionOwnerType(ownerAccessor);
        if (ownerAccessor != null && resolvedOwnerType == null) {
            return false;
        }

        List<AbstractInsnNode> real = EquipmentLiftAnalyzer.executable(method);
        if (plan.regionStartOrdinal() < 0 || plan.actionStartOrdinal() < 0 ||
                plan.mergeOrdinal() <= plan.actionStartOrdinal() ||
                plan.mergeOrdinal() > real.size() ||
                plan.regionStartOrdinal() >= real.size() ||
                plan.actionStartOrdinal() >= real.size()) {
            return false;
        }

        AbstractInsnNode regionStart = real.get(plan.regionStartOrdinal());
        // A merge ordinal equal to the list size names no instruction to stop at, so it is
        // refused.
        AbstractInsnNode merge = plan.mergeOrdinal() == real.size()
                ? null
                : real.get(plan.mergeOrdinal());
        if (merge == null) {
            return false;
        }

        // The helper is copied from the method before the invocation is inserted or the region
        // removed.
        MethodNode helper = createGuardedActionHelper(
                owner,
                method,
                plan,
                regionStart,
                merge
        );
        if (helper == null) {
            return false;
        }

        InsnList invocation = new InsnList();
        int resolvedOwnerLocal = -1;
        if (ownerAccessor != null) {
            // The resolved owner goes into a new local past the current maxLocals, so it cannot
            // clash with existing locals; it is loaded twice, once as the runtime's owner argument
            // and once as the lambda's first capture.
            resolvedOwnerLocal = method.maxLocals;
            method.maxLocals += resolvedOwnerType.getSize();
            invocation.add(new VarInsnNode(Opcodes.ALOAD, plan.ownerLocal()));
            invocation.add(new MethodInsnNode(
                    ownerAccessor.opcode(),
                    ownerAccessor.owner(),
                    ownerAccessor.name(),
                    ownerAccessor.descriptor(),
                    ownerAccessor.interfaceOwner()
            ));
            invocation.add(new VarInsnNode(Opcodes.ASTORE, resolvedOwnerLocal));
            invocation.add(new VarInsnNode(Opcodes.ALOAD, resolvedOwnerLocal));
        } else {
            invocation.add(new VarInsnNode(Opcodes.ALOAD, plan.ownerLocal()));
        }
        // LdcInsnNode with an Integer pushes the mask as the int the runtime descriptor expects.
        invocation.add(new LdcInsnNode(plan.armorSlotMask()));
        List<Type> captureTypes = new ArrayList<>(
                plan.captures().size() + (ownerAccessor == null ? 0 : 1)
        );
        if (ownerAccessor != null) {
            captureTypes.add(resolvedOwnerType);
            invocation.add(new VarInsnNode(Opcodes.ALOAD, resolvedOwnerLocal));
        }
        for (EquipmentLiftPlan.Capture capture : plan.captures()) {
            Type type = Type.getType(capture.descriptor());
            captureTypes.add(type);
            // Each capture is loaded with the load opcode of its own type, for example DLOAD for
            // D.
            invocation.add(new VarInsnNode(type.getOpcode(Opcodes.ILOAD), capture.local()));
        }
        String interfaceOwner =
                "net/solvolin/phantomequipment/compat/semantic/EquipmentLiftRuntime$GuardedActionStep";
        invocation.add(new InvokeDynamicInsnNode(
                "testAndRun",
                Type.getMethodDescriptor(
                        Type.getObjectType(interfaceOwner),
                        captureTypes.toArray(Type[]::new)
                ),
                LAMBDA_METAFACTORY,
                Type.getMethodType("()Z"),
                staticImplementationHandle(owner, helper.name, helper.desc),
                Type.getMethodType("()Z")
        ));
        invocation.add(new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                EquipmentLiftAnalyzer.RUNTIME_OWNER,
                plan.completeSyntheticEquipmentEventFanout()
                        ? "runFirstMatchingSyntheticEquipmentSettlementColumn"
                        : "runFirstMatchingColumn",
                "(Ljava/lang/Object;IL" + interfaceOwner + ";)V",
                false
        ));
        method.instructions.insertBefore(regionStart, invocation);

        boolean reachedMerge = false;
        // Deletes region nodes up to, not including, the merge instruction; if the merge is never
        // reached, false is returned.
        for (AbstractInsnNode cursor = regionStart; cursor != null; ) {
            if (cursor == merge) {
                reachedMerge = true;
                break;
            }
            AbstractInsnNode next = cursor.getNext();
            if (!(cursor instanceof LabelNode)) {
                method.instructions.remove(cursor);
            }
            cursor = next;
        }
        if (!reachedMerge) {
            return false;
        }

        // Headroom of at least 10, or twice the capture count plus 4 (plus 7 with an accessor)
        // when that is larger.
        method.maxStack += Math.max(
                10,
                plan.captures().size() * 2 + (ownerAccessor == null ? 4 : 7)
        );
        owner.methods.add(helper);
        return true;
    }

    /**
     * Builds a private static synthetic boolean method from the code between regionStart and
     * merge. Its parameters are the resolved owner, when there is an accessor, then the captured
     * locals; other locals used inside get fresh slots through mappedLocal. A jump to the merge
     * point at or after the action start means the action ran and returns true; one before it
     * means the guard failed and returns false; falling off the end also reaches the true label.
     */
    private static MethodNode createGuardedActionHelper(
            ClassNode owner,
            MethodNode sourceMethod,
            EquipmentLiftPlan.GuardedAction plan,
            AbstractInsnNode regionStart,
            AbstractInsnNode merge
    ) {
        EquipmentLiftPlan.EquipmentOwnerAccessor ownerAccessor = plan.equipmentOwnerAccessor();
        Type resolvedOwnerType = ownerAccessor == null
                ? null
                : guardedActionOwnerType(ownerAccessor);
        if (ownerAccessor != null && resolvedOwnerType == null) {
            return null;
        }
        List<Type> parameters = new ArrayList<>(
                plan.captures().size() + (ownerAccessor == null ? 0 : 1)
        );
        Map<Integer, Integer> locals = new HashMap<>();
        int nextLocal = 0;
        int resolvedOwnerLocal = -1;
        if (ownerAccessor != null) {
            resolvedOwnerLocal = nextLocal;
            parameters.add(resolvedOwnerType);
            nextLocal += resolvedOwnerType.getSize();
        }
        for (EquipmentLiftPlan.Capture capture : plan.captures()) {
            Type type = Type.getType(capture.descriptor());
            parameters.add(type);
            locals.put(capture.local(), nextLocal);
            nextLocal += type.getSize();
        }
        MethodNode helper = new MethodNode(
                Opcodes.ASM9,
                Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
                uniqueSliceName(owner, sourceMethod.name, plan.methodFingerprint()),
                Type.getMethodDescriptor(Type.BOOLEAN_TYPE, parameters.toArray(Type[]::new)),
                null,
                null
        );
        // Ordinals of real instructions, used to tell guard jumps from action jumps and to locate
        // atom instructions.
        Map<AbstractInsnNode, Integer> ordinals = new HashMap<>();
        int ordinal = 0;
        for (AbstractInsnNode instruction : sourceMethod.instructions) {
            if (instruction.getOpcode() >= 0) {
                ordinals.put(instruction, ordinal++);
            }
        }

        // Each guard atom reads the owner through the accessor; in the helper the owner load and
        // the accessor call become a single load of the resolved owner parameter.
        Set<Integer> ownerReplacementStarts = new HashSet<>();
        Set<Integer> ownerReplacementSkips = new HashSet<>();
        if (ownerAccessor != null) {
            List<AbstractInsnNode> sourceReal = EquipmentLiftAnalyzer.executable(sourceMethod);
            for (EquipmentLiftPlan.GuardAtom atom : plan.atoms()) {
                // Example: an atom with start 10 and read 13 needs ALOAD of the owner local at 10
                // and the accessor call at 11; the helper emits ALOAD of the resolved-owner
                // parameter for 10 and drops 11.
                int accessorOrdinal = atom.readOrdinal() - 2;
                if (atom.startOrdinal() != atom.readOrdinal() - 3 ||
                        atom.startOrdinal() < 0 ||
                        atom.readOrdinal() >= sourceReal.size() ||
                        !(sourceReal.get(atom.startOrdinal()) instanceof VarInsnNode base) ||
                        base.getOpcode() != Opcodes.ALOAD ||
                        base.var != plan.ownerLocal() ||
                        !(sourceReal.get(accessorOrdinal) instanceof MethodInsnNode call) ||
                        !sameEquipmentOwnerAccessor(call, ownerAccessor)) {
                    return null;
                }
                ownerReplacementStarts.add(atom.startOrdinal());
                ownerReplacementSkips.add(accessorOrdinal);
            }
        }

        // Map each label to the ordinal of the next real instruction so jumps to the merge point
        // can be recognized.
        Map<LabelNode, Integer> labelOrdinals = new HashMap<>();
        ordinal = 0;
        for (AbstractInsnNode instruction : sourceMethod.instructions) {
            if (instruction instanceof LabelNode label) {
                labelOrdinals.put(label, ordinal);
            } else if (instruction.getOpcode() >= 0) {
                ordinal++;
            }
        }

        // Start copying at the labels, frames and line numbers directly preceding the region.
        AbstractInsnNode cloneStart = regionStart;
        while (cloneStart.getPrevious() != null && cloneStart.getPrevious().getOpcode() < 0) {
            cloneStart = cloneStart.getPrevious();
        }

        // First pass gives fresh labels to every label in the copied range and to every jump
        // target other than the merge point.
        Map<LabelNode, LabelNode> labels = new HashMap<>();
        AbstractInsnNode cursor = cloneStart;
        while (cursor != null && cursor != merge) {
            if (cursor instanceof LabelNode label) {
                labels.putIfAbsent(label, new LabelNode());
            } else if (cursor instanceof JumpInsnNode jump) {
                if (labelOrdinals.getOrDefault(jump.label, -1) != plan.mergeOrdinal()) {
                    labels.putIfAbsent(jump.label, new LabelNode());
                }
            }
            cursor = cursor.getNext();
        }
        // merge must follow regionStart in the list, otherwise the copy has no end and null is
        // returned.
        if (cursor != merge) {
            return null;
        }

        LabelNode matched = new LabelNode();
        LabelNode notMatched = new LabelNode();
        Map<Integer, Integer> internalSizes = new HashMap<>();
        int[] next = {nextLocal};
        cursor = cloneStart;
        while (cursor != null && cursor != merge) {
            // Frames and line numbers are dropped, since locals and labels in the copy differ from
            // those the source frames describe.
            if (cursor instanceof FrameNode || cursor.getType() == AbstractInsnNode.LINE) {
                cursor = cursor.getNext();
                continue;
            }

            int sourceOrdinal = ordinals.getOrDefault(cursor, -1);
            if (ownerReplacementStarts.contains(sourceOrdinal)) {
                helper.instructions.add(new VarInsnNode(Opcodes.ALOAD, resolvedOwnerLocal));
            } else if (ownerReplacementSkips.contains(sourceOrdinal)) {
                cursor = cursor.getNext();
                continue;
            } else if (cursor instanceof VarInsnNode variable) {
                int mapped = mappedLocal(
                        variable.var,
                        localSize(variable.getOpcode()),
                        locals,
                        internalSizes,
                        next
                );
                if (mapped < 0) {
                    return null;
                }
                helper.instructions.add(new VarInsnNode(variable.getOpcode(), mapped));
            } else if (cursor instanceof IincInsnNode increment) {
                int mapped = mappedLocal(increment.var, 1, locals, internalSizes, next);
                if (mapped < 0) {
                    return null;
                }
                helper.instructions.add(new IincInsnNode(mapped, increment.incr));
            } else if (cursor instanceof JumpInsnNode jump) {
                LabelNode target;
                Integer targetOrdinal = labelOrdinals.get(jump.label);
                // labelOrdinals gives a label the next real instruction's ordinal, so a jump to a
                // label just before the merge instruction counts as a jump to the merge point.
                if (targetOrdinal != null && targetOrdinal == plan.mergeOrdinal()) {
                    int jumpOrdinal = ordinals.getOrDefault(cursor, -1);
                    target = jumpOrdinal >= plan.actionStartOrdinal() ? matched : notMatched;
                } else {
                    target = labels.get(jump.label);
                }
                if (target == null) {
                    return null;
                }
                helper.instructions.add(new JumpInsnNode(jump.getOpcode(), target));
            } else {
                helper.instructions.add(cursor.clone(labels));
            }
            cursor = cursor.getNext();
        }

        // Tail: matched returns 1 and notMatched returns 0; code falling off the end of the region
        // lands on matched.
        helper.instructions.add(matched);
        helper.instructions.add(new InsnNode(Opcodes.ICONST_1));
        helper.instructions.add(new InsnNode(Opcodes.IRETURN));
        helper.instructions.add(notMatched);
        helper.instructions.add(new InsnNode(Opcodes.ICONST_0));
        helper.instructions.add(new InsnNode(Opcodes.IRETURN));
        // maxLocals is the count of helper slots handed out: parameters plus every local first
        // seen in the region.
        helper.maxLocals = next[0];
        helper.maxStack = Math.max(8, sourceMethod.maxStack);
        return helper;
    }

    /**
     * Accepts only an argument-free getEntity called by INVOKEVIRTUAL or INVOKEINTERFACE, with the
     * interface flag agreeing with the opcode, returning LivingEntity, Player or ServerPlayer;
     * that return type becomes the resolved owner's type. Anything else gives null, which makes
     * applyGuardedAction and its helper refuse the plan.
     */
    private static Type guardedActionOwnerType(
            EquipmentLiftPlan.EquipmentOwnerAccessor accessor
    ) {
        if (!accessor.name().equals("getEntity") ||
                accessor.opcode() != Opcodes.INVOKEVIRTUAL &&
                        accessor.opcode() != Opcodes.INVOKEINTERFACE ||
                accessor.interfaceOwner() != (accessor.opcode() == Opcodes.INVOKEINTERFACE) ||
                Type.getArgumentTypes(accessor.descriptor()).length != 0) {
            return null;
        }

        Type returnType = Type.getReturnType(accessor.descriptor());
        if (returnType.getSort() != Type.OBJECT) {
            return null;
        }

        String internalName = returnType.getInternalName();
        return internalName.equals("net/minecraft/world/entity/LivingEntity") ||
                internalName.equals("net/minecraft/world/entity/player/Player") ||
                internalName.equals("net/minecraft/server/level/ServerPlayer")
                ? returnType
                : null;
    }

    /**
     * Exact match on opcode, owner, name, descriptor and interface flag.
     */
    private static boolean sameEquipmentOwnerAccessor(
            MethodInsnNode call,
            EquipmentLiftPlan.EquipmentOwnerAccessor accessor
    ) {
        return call.getOpcode() == accessor.opcode() &&
                call.owner.equals(accessor.owner()) &&
                call.name.equals(accessor.name()) &&
                call.desc.equals(accessor.descriptor()) &&
                call.itf == accessor.interfaceOwner();
    }

    /**
     * Like applyGuardedAction for a region whose action may return from the method. The helper
     * returns a GuardedResult, stored in a new local; if returned() is true, value() is cast to
     * the method's return type and returned, otherwise execution continues at the merge point with
     * the region removed. Only object- or array-returning methods without exception handlers
     * qualify, with regionStart < actionStart < merge inside the list and a non-zero mask within
     * the low four bits.
     */
    private static boolean applyReturningGuardedAction(
            ClassNode owner,
            MethodNode method,
            EquipmentLiftPlan.ReturningGuardedAction plan
    ) {
        List<AbstractInsnNode> real = EquipmentLiftAnalyzer.executable(method);
        Type returnType = Type.getReturnType(method.desc);
        if (returnType.getSort() != Type.OBJECT && returnType.getSort() != Type.ARRAY ||
                method.tryCatchBlocks != null && !method.tryCatchBlocks.isEmpty() ||
                plan.source() == null || plan.ownerLocal() < 0 ||
                plan.ownerLocal() >= method.maxLocals ||
                plan.regionStartOrdinal() < 0 || plan.actionStartOrdinal() < 0 ||
                plan.mergeOrdinal() <= plan.actionStartOrdinal() ||
                plan.mergeOrdinal() >= real.size() ||
                plan.regionStartOrdinal() >= plan.actionStartOrdinal() ||
                plan.actionStartOrdinal() >= real.size() ||
                plan.armorSlotMask() <= 0 || (plan.armorSlotMask() & ~0xF) != 0) {
            return false;
        }

        AbstractInsnNode regionStart = real.get(plan.regionStartOrdinal());
        AbstractInsnNode merge = real.get(plan.mergeOrdinal());
        MethodNode helper = createReturningGuardedActionHelper(
                owner,
                method,
                plan,
                regionStart,
                merge
        );
        if (helper == null) {
            return false;
        }

        String resultOwner =
                "net/solvolin/phantomequipment/compat/semantic/EquipmentLiftRuntime$GuardedResult";
        String interfaceOwner =
                "net/solvolin/phantomequipment/compat/semantic/" +
                        "EquipmentLiftRuntime$ReturningGuardedActionStep";
        String sam = "()L" + resultOwner + ';';
        InsnList invocation = new InsnList();
        invocation.add(new VarInsnNode(Opcodes.ALOAD, plan.ownerLocal()));
        invocation.add(new LdcInsnNode(plan.armorSlotMask()));
        List<Type> captureTypes = new ArrayList<>(plan.captures().size());
        for (EquipmentLiftPlan.Capture capture : plan.captures()) {
            Type type = Type.getType(capture.descriptor());
            captureTypes.add(type);
            invocation.add(new VarInsnNode(type.getOpcode(Opcodes.ILOAD), capture.local()));
        }
        invocation.add(new InvokeDynamicInsnNode(
                "testAndRun",
                Type.getMethodDescriptor(
                        Type.getObjectType(interfaceOwner),
                        captureTypes.toArray(Type[]::new)
                ),
                LAMBDA_METAFACTORY,
                Type.getMethodType(sam),
                staticImplementationHandle(owner, helper.name, helper.desc),
                Type.getMethodType(sam)
        ));
        invocation.add(new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                EquipmentLiftAnalyzer.RUNTIME_OWNER,
                "runFirstMatchingReturningColumn",
                "(Ljava/lang/Object;IL" + interfaceOwner + ";)L" + resultOwner + ';',
                false
        ));
        // The result goes into a new local after the existing ones so it can be read once for
        // returned() and again for value().
        int resultLocal = method.maxLocals;
        method.maxLocals++;
        invocation.add(new VarInsnNode(Opcodes.ASTORE, resultLocal));
        invocation.add(new VarInsnNode(Opcodes.ALOAD, resultLocal));
        invocation.add(new MethodInsnNode(
                Opcodes.INVOKEVIRTUAL,
                resultOwner,
                "returned",
                "()Z",
                false
        ));
        LabelNode continueAtMerge = new LabelNode();
        // returned() false means the region did not return, so execution jumps to the label placed
        // just before the merge instruction.
        invocation.add(new JumpInsnNode(Opcodes.IFEQ, continueAtMerge));
        invocation.add(new VarInsnNode(Opcodes.ALOAD, resultLocal));
        invocation.add(new MethodInsnNode(
                Opcodes.INVOKEVIRTUAL,
                resultOwner,
                "value",
                "()Ljava/lang/Object;",
                false
        ));
        // CHECKCAST uses the descriptor for arrays and the internal name for classes.
        invocation.add(new TypeInsnNode(
                Opcodes.CHECKCAST,
                returnType.getSort() == Type.ARRAY
                        ? returnType.getDescriptor()
                        : returnType.getInternalName()
        ));
        invocation.add(new InsnNode(Opcodes.ARETURN));
        invocation.add(continueAtMerge);
        method.instructions.insertBefore(regionStart, invocation);

        boolean reachedMerge = false;
        for (AbstractInsnNode cursor = regionStart; cursor != null; ) {
            if (cursor == merge) {
                reachedMerge = true;
                break;
            }
            AbstractInsnNode next = cursor.getNext();
            if (!(cursor instanceof LabelNode)) {
                method.instructions.remove(cursor);
            }
            cursor = next;
        }
        if (!reachedMerge) {
            return false;
        }

        // Labels of the emptied region remain, so some local variable ranges may now be empty or
        // run past the code; sanitizeLocalVariableMetadata drops those.
        sanitizeLocalVariableMetadata(method);
        method.maxStack += Math.max(9, plan.captures().size() * 2 + 5);
        owner.methods.add(helper);
        return true;
    }

    /**
     * Copies the region into a static method returning GuardedResult, with the captures as its
     * only parameters. ARETURN in the action becomes returnedGuardResult(value); jumps to the
     * merge point yield matchedFallthroughGuardResult from the action and notMatchedGuardResult
     * from the guard; falling off the end counts as a matched fallthrough. Switches, throws, other
     * return kinds and an ARETURN in the guard part make it return null.
     */
    private static MethodNode createReturningGuardedActionHelper(
            ClassNode owner,
            MethodNode sourceMethod,
            EquipmentLiftPlan.ReturningGuardedAction plan,
            AbstractInsnNode regionStart,
            AbstractInsnNode merge
    ) {
        String resultOwner =
                "net/solvolin/phantomequipment/compat/semantic/EquipmentLiftRuntime$GuardedResult";
        Type resultType = Type.getObjectType(resultOwner);
        List<Type> parameters = new ArrayList<>(plan.captures().size());
        Map<Integer, Integer> locals = new HashMap<>();
        int nextLocal = 0;
        for (EquipmentLiftPlan.Capture capture : plan.captures()) {
            Type type = Type.getType(capture.descriptor());
            parameters.add(type);
            locals.put(capture.local(), nextLocal);
            nextLocal += type.getSize();
        }
        MethodNode helper = new MethodNode(
                Opcodes.ASM9,
                Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
                uniqueSliceName(owner, sourceMethod.name, plan.methodFingerprint()),
                Type.getMethodDescriptor(resultType, parameters.toArray(Type[]::new)),
                null,
                null
        );
        Map<AbstractInsnNode, Integer> ordinals = new HashMap<>();
        int ordinal = 0;
        for (AbstractInsnNode instruction : sourceMethod.instructions) {
            if (instruction.getOpcode() >= 0) {
                ordinals.put(instruction, ordinal++);
            }
        }
        Map<LabelNode, Integer> labelOrdinals = new HashMap<>();
        ordinal = 0;
        for (AbstractInsnNode instruction : sourceMethod.instructions) {
            if (instruction instanceof LabelNode label) {
                labelOrdinals.put(label, ordinal);
            } else if (instruction.getOpcode() >= 0) {
                ordinal++;
            }
        }
        AbstractInsnNode cloneStart = regionStart;
        while (cloneStart.getPrevious() != null && cloneStart.getPrevious().getOpcode() < 0) {
            cloneStart = cloneStart.getPrevious();
        }
        Map<LabelNode, LabelNode> labels = new HashMap<>();
        AbstractInsnNode cursor = cloneStart;
        while (cursor != null && cursor != merge) {
            int opcode = cursor.getOpcode();
            // First pass rejects any control flow the result protocol cannot express before labels
            // are collected.
            if (cursor instanceof TableSwitchInsnNode ||
                    cursor instanceof LookupSwitchInsnNode ||
                    opcode == Opcodes.ATHROW ||
                    opcode == Opcodes.IRETURN ||
                    opcode == Opcodes.LRETURN ||
                    opcode == Opcodes.FRETURN ||
                    opcode == Opcodes.DRETURN ||
                    opcode == Opcodes.RETURN) {
                return null;
            }
            if (opcode == Opcodes.ARETURN &&
                    ordinals.getOrDefault(cursor, -1) < plan.actionStartOrdinal()) {
                return null;
            }
            if (cursor instanceof LabelNode label) {
                labels.putIfAbsent(label, new LabelNode());
            } else if (cursor instanceof JumpInsnNode jump) {
                if (labelOrdinals.getOrDefault(jump.label, -1) != plan.mergeOrdinal()) {
                    labels.putIfAbsent(jump.label, new LabelNode());
                }
            }
            cursor = cursor.getNext();
        }
        if (cursor != merge) {
            return null;
        }

        LabelNode matchedFallthrough = new LabelNode();
        LabelNode notMatched = new LabelNode();
        Map<Integer, Integer> internalSizes = new HashMap<>();
        int[] next = {nextLocal};
        cursor = cloneStart;
        while (cursor != null && cursor != merge) {
            if (cursor instanceof FrameNode || cursor.getType() == AbstractInsnNode.LINE) {
                cursor = cursor.getNext();
                continue;
            }
            if (cursor instanceof VarInsnNode variable) {
                int mapped = mappedLocal(
                        variable.var,
                        localSize(variable.getOpcode()),
                        locals,
                        internalSizes,
                        next
                );
                if (mapped < 0) {
                    return null;
                }
                helper.instructions.add(new VarInsnNode(variable.getOpcode(), mapped));
            } else if (cursor instanceof IincInsnNode increment) {
                int mapped = mappedLocal(increment.var, 1, locals, internalSizes, next);
                if (mapped < 0) {
                    return null;
                }
                helper.instructions.add(new IincInsnNode(mapped, increment.incr));
            } else if (cursor instanceof JumpInsnNode jump) {
                LabelNode target;
                Integer targetOrdinal = labelOrdinals.get(jump.label);
                if (targetOrdinal != null && targetOrdinal == plan.mergeOrdinal()) {
                    int sourceOrdinal = ordinals.getOrDefault(cursor, -1);
                    target = sourceOrdinal >= plan.actionStartOrdinal()
                            ? matchedFallthrough
                            : notMatched;
                } else {
                    target = labels.get(jump.label);
                }
                if (target == null) {
                    return null;
                }
                helper.instructions.add(new JumpInsnNode(jump.getOpcode(), target));
            } else if (cursor.getOpcode() == Opcodes.ARETURN) {
                helper.instructions.add(new MethodInsnNode(
                        Opcodes.INVOKESTATIC,
                        EquipmentLiftAnalyzer.RUNTIME_OWNER,
                        "returnedGuardResult",
                        "(Ljava/lang/Object;)L" + resultOwner + ';',
                        false
                ));
                helper.instructions.add(new InsnNode(Opcodes.ARETURN));
            } else {
                helper.instructions.add(cursor.clone(labels));
            }
            cursor = cursor.getNext();
        }
        helper.instructions.add(matchedFallthrough);
        helper.instructions.add(new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                EquipmentLiftAnalyzer.RUNTIME_OWNER,
                "matchedFallthroughGuardResult",
                "()L" + resultOwner + ';',
                false
        ));
        helper.instructions.add(new InsnNode(Opcodes.ARETURN));
        helper.instructions.add(notMatched);
        helper.instructions.add(new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                EquipmentLiftAnalyzer.RUNTIME_OWNER,
                "notMatchedGuardResult",
                "()L" + resultOwner + ';',
                false
        ));
        helper.instructions.add(new InsnNode(Opcodes.ARETURN));
        helper.maxLocals = next[0];
        helper.maxStack = Math.max(8, sourceMethod.maxStack);
        return helper;
    }

    /**
     * Renames the method to a synthetic body and adds a wrapper with the original name, access,
     * descriptor, signature and exceptions. The wrapper pushes the owner, slot and accumulator
     * locals and captures every argument but the last into a fold-step lambda whose single method
     * takes and returns the accumulator type, implemented by the body through a static handle.
     * Locals load from slot 0 with no receiver, so the body is used as a static method whose last
     * parameter receives the step's value.
     */
    private static boolean applyFold(
            ClassNode owner,
            MethodNode body,
            EquipmentLiftPlan.Fold plan
    ) {
        Type returnType = Type.getReturnType(body.desc);
        RuntimeFold runtime = RuntimeFold.of(plan.numericDescriptor());
        // Only int, long, float and double folds whose type equals the method's return type
        // qualify.
        if (runtime == null || !returnType.equals(runtime.valueType())) {
            return false;
        }

        String originalName = body.name;
        int originalAccess = body.access;
        // The body's new name is phantomEquipment$semanticBody$ plus 12 fingerprint characters, $
        // and the old name, suffixed if taken.
        String bodyName = uniqueBodyName(owner, originalName, plan.methodFingerprint());
        body.name = bodyName;
        body.access = originalAccess | Opcodes.ACC_SYNTHETIC;
        MethodNode wrapper = new MethodNode(
                Opcodes.ASM9,
                originalAccess,
                originalName,
                body.desc,
                body.signature,
                body.exceptions == null ? null : body.exceptions.toArray(String[]::new)
        );
        Type[] arguments = Type.getArgumentTypes(body.desc);
        wrapper.instructions.add(new VarInsnNode(Opcodes.ALOAD, plan.ownerLocal()));
        wrapper.instructions.add(new VarInsnNode(Opcodes.ALOAD, plan.slotLocal()));
        wrapper.instructions.add(new VarInsnNode(
                returnType.getOpcode(Opcodes.ILOAD),
                plan.accumulatorLocal()
        ));
        // Example: for a descriptor taking an Object, an EquipmentSlot and an int, the first two
        // are captured from slots 0 and 1 and the int is left for the step.
        List<Type> captures = new ArrayList<>(arguments.length - 1);
        int local = 0;
        for (int index = 0; index < arguments.length - 1; index++) {
            Type argument = arguments[index];
            captures.add(argument);
            wrapper.instructions.add(new VarInsnNode(argument.getOpcode(Opcodes.ILOAD), local));
            local += argument.getSize();
        }
        Type functionalInterface = Type.getObjectType(runtime.interfaceOwner());
        String invokedDescriptor = Type.getMethodDescriptor(
                functionalInterface,
                captures.toArray(Type[]::new)
        );
        Handle implementation = staticImplementationHandle(owner, bodyName, body.desc);
        wrapper.instructions.add(new InvokeDynamicInsnNode(
                "apply",
                invokedDescriptor,
                LAMBDA_METAFACTORY,
                Type.getMethodType(runtime.samDescriptor()),
                implementation,
                Type.getMethodType(runtime.samDescriptor())
        ));
        wrapper.instructions.add(new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                EquipmentLiftAnalyzer.RUNTIME_OWNER,
                runtime.runtimeMethod(),
                runtime.runtimeDescriptor(),
                false
        ));
        wrapper.instructions.add(new InsnNode(returnType.getOpcode(Opcodes.IRETURN)));
        // maxLocals is the larger of the body's value and the argument slot count.
        wrapper.maxLocals = Math.max(body.maxLocals, argumentLocalSize(arguments));
        // Stack holds owner, slot, accumulator and the captures at up to two slots each, with a
        // floor of 8.
        wrapper.maxStack = Math.max(8, 4 + arguments.length * 2);
        owner.methods.add(wrapper);
        return true;
    }

    /**
     * Same rename-and-wrap pattern for boolean methods: the wrapper pushes the owner local,
     * captures every argument into a BooleanColumnStep whose test()Z calls the body, and returns
     * anyInventoryColumn or anyColumn depending on whether the plan's read source is an inventory
     * source.
     */
    private static boolean applyColumn(
            ClassNode owner,
            MethodNode body,
            EquipmentLiftPlan.Column plan
    ) {
        if (!Type.getReturnType(body.desc).equals(Type.BOOLEAN_TYPE)) {
            return false;
        }
        String originalName = body.name;
        int originalAccess = body.access;
        String bodyName = uniqueBodyName(owner, originalName, plan.methodFingerprint());
        body.name = bodyName;
        body.access = originalAccess | Opcodes.ACC_SYNTHETIC;
        MethodNode wrapper = new MethodNode(
                Opcodes.ASM9,
                originalAccess,
                originalName,
                body.desc,
                body.signature,
                body.exceptions == null ? null : body.exceptions.toArray(String[]::new)
        );
        Type[] arguments = Type.getArgumentTypes(body.desc);
        wrapper.instructions.add(new VarInsnNode(Opcodes.ALOAD, plan.ownerLocal()));
        List<Type> captures = new ArrayList<>(arguments.length);
        int local = 0;
        for (Type argument : arguments) {
            captures.add(argument);
            wrapper.instructions.add(new VarInsnNode(argument.getOpcode(Opcodes.ILOAD), local));
            local += argument.getSize();
        }
        String interfaceOwner =
                "net/solvolin/phantomequipment/compat/semantic/EquipmentLiftRuntime$BooleanColumnStep";
        wrapper.instructions.add(new InvokeDynamicInsnNode(
                "test",
                Type.getMethodDescriptor(
                        Type.getObjectType(interfaceOwner),
                        captures.toArray(Type[]::new)
                ),
                LAMBDA_METAFACTORY,
                Type.getMethodType("()Z"),
                staticImplementationHandle(owner, bodyName, body.desc),
                Type.getMethodType("()Z")
        ));
        boolean inventorySource = plan.source().isInventory();
        wrapper.instructions.add(new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                EquipmentLiftAnalyzer.RUNTIME_OWNER,
                inventorySource ? "anyInventoryColumn" : "anyColumn",
                "(Ljava/lang/Object;L" + interfaceOwner + ";)Z",
                false
        ));
        wrapper.instructions.add(new InsnNode(Opcodes.IRETURN));
        wrapper.maxLocals = Math.max(body.maxLocals, argumentLocalSize(arguments));
        wrapper.maxStack = Math.max(8, 2 + arguments.length * 2);
        owner.methods.add(wrapper);
        return true;
    }

    /**
     * Same pattern for static methods returning java.util.Set: all arguments are captured into a
     * SetColumnStep whose get() calls the body, and unionSet combines the results for the owner.
     */
    private static boolean applySetFold(
            ClassNode owner,
            MethodNode body,
            EquipmentLiftPlan.SetFold plan
    ) {
        if ((body.access & Opcodes.ACC_STATIC) == 0 ||
                !Type.getReturnType(body.desc).equals(Type.getObjectType("java/util/Set"))) {
            return false;
        }
        String originalName = body.name;
        int originalAccess = body.access;
        String bodyName = uniqueBodyName(owner, originalName, plan.methodFingerprint());
        body.name = bodyName;
        body.access = originalAccess | Opcodes.ACC_SYNTHETIC;
        MethodNode wrapper = new MethodNode(
                Opcodes.ASM9,
                originalAccess,
                originalName,
                body.desc,
                body.signature,
                body.exceptions == null ? null : body.exceptions.toArray(String[]::new)
        );
        Type[] arguments = Type.getArgumentTypes(body.desc);
        wrapper.instructions.add(new VarInsnNode(Opcodes.ALOAD, plan.ownerLocal()));
        List<Type> captures = new ArrayList<>(arguments.length);
        int local = 0;
        for (Type argument : arguments) {
            captures.add(argument);
            wrapper.instructions.add(new VarInsnNode(argument.getOpcode(Opcodes.ILOAD), local));
            local += argument.getSize();
        }
        String interfaceOwner =
                "net/solvolin/phantomequipment/compat/semantic/EquipmentLiftRuntime$SetColumnStep";
        String sam = "()Ljava/util/Set;";
        wrapper.instructions.add(new InvokeDynamicInsnNode(
                "get",
                Type.getMethodDescriptor(
                        Type.getObjectType(interfaceOwner),
                        captures.toArray(Type[]::new)
                ),
                LAMBDA_METAFACTORY,
                Type.getMethodType(sam),
                staticImplementationHandle(owner, bodyName, body.desc),
                Type.getMethodType(sam)
        ));
        wrapper.instructions.add(new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                EquipmentLiftAnalyzer.RUNTIME_OWNER,
                "unionSet",
                "(Ljava/lang/Object;L" + interfaceOwner + ";)Ljava/util/Set;",
                false
        ));
        wrapper.instructions.add(new InsnNode(Opcodes.ARETURN));
        wrapper.maxLocals = Math.max(body.maxLocals, argumentLocalSize(arguments));
        wrapper.maxStack = Math.max(8, 2 + arguments.length * 2);
        owner.methods.add(wrapper);
        return true;
    }

    /**
     * Redirects four armor reads that feed a private sink method and appends a runtime discovery
     * call after a further sink call. Each site must be ALOAD sink receiver, ALOAD owner,
     * GETSTATIC of HEAD, CHEST, LEGS or FEET, then an instance getItemBySlot, with a matching sink
     * call after it, and the four reads must be distinct.
     */
    private static boolean applyDiscovery(
            ClassNode owner,
            MethodNode method,
            EquipmentLiftPlan.Discovery plan
    ) {
        if (!plan.sinkOwner().equals(owner.name) || plan.sites().size() != 4 ||
                EquipmentLiftAnalyzer.analyze(owner).stream().noneMatch(plan::equals)) {
            return false;
        }

        List<AbstractInsnNode> real = EquipmentLiftAnalyzer.executable(method);
        List<MethodInsnNode> armorReads = new ArrayList<>(4);
        Set<AbstractInsnNode> distinctReads = new HashSet<>();
        for (EquipmentLiftPlan.DiscoverySite site : plan.sites()) {
            if (site.readOrdinal() < 3 || site.sinkOrdinal() <= site.readOrdinal() ||
                    site.readOrdinal() >= real.size() || site.sinkOrdinal() >= real.size()) {
                return false;
            }
            AbstractInsnNode readInstruction = real.get(site.readOrdinal());
            AbstractInsnNode sinkInstruction = real.get(site.sinkOrdinal());
            if (!(readInstruction instanceof MethodInsnNode read) ||
                    !(read.name.equals("getItemBySlot") && read.desc.equals(
                            "(Lnet/minecraft/world/entity/EquipmentSlot;)" +
                                    "Lnet/minecraft/world/item/ItemStack;"
                    ) && isInstanceCall(read)) ||
                    !(real.get(site.readOrdinal() - 3) instanceof VarInsnNode receiver) ||
                    receiver.getOpcode() != Opcodes.ALOAD ||
                    receiver.var != plan.sinkReceiverLocal() ||
                    !(real.get(site.readOrdinal() - 2) instanceof VarInsnNode equipmentOwner) ||
                    equipmentOwner.getOpcode() != Opcodes.ALOAD ||
                    equipmentOwner.var != plan.ownerLocal() ||
                    !(real.get(site.readOrdinal() - 1) instanceof FieldInsnNode slot) ||
                    !isArmorSlotField(slot) ||
                    !matchesDiscoverySink(
                            sinkInstruction,
                            plan,
                            plan.appendSinkOpcode(),
                            plan.appendSinkInterface()
                    ) ||
                    !distinctReads.add(readInstruction)) {
                return false;
            }
            armorReads.add(read);
        }
        // The append sink must match too, and the sink must be a private instance method of owner
        // with the plan's name and descriptor.
        if (plan.appendSinkOrdinal() < 0 || plan.appendSinkOrdinal() >= real.size() ||
                !matchesDiscoverySink(
                        real.get(plan.appendSinkOrdinal()),
                        plan,
                        plan.appendSinkOpcode(),
                        plan.appendSinkInterface()
                ) ||
                owner.methods.stream().noneMatch(candidate ->
                        candidate.name.equals(plan.sinkMethod()) &&
                                candidate.desc.equals(plan.sinkDescriptor()) &&
                                (candidate.access & Opcodes.ACC_PRIVATE) != 0 &&
                                (candidate.access & Opcodes.ACC_STATIC) == 0)) {
            return false;
        }

        MethodNode bridge = createDiscoveryBridge(owner, method, plan);
        if (bridge == null) {
            return false;
        }

        // Trace: receiver, owner, slot → DUP2 → receiver, owner, slot, owner, slot → getItemBySlot
        // → receiver, owner, slot, stack → physicalItemBySlot → receiver, stack, so the sink
        // receives the stack chosen by the runtime.
        for (MethodInsnNode read : armorReads) {
            method.instructions.insertBefore(read, new InsnNode(Opcodes.DUP2));
            method.instructions.insert(read, new MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    EquipmentLiftAnalyzer.RUNTIME_OWNER,
                    "physicalItemBySlot",
                    "(Ljava/lang/Object;" +
                            "Lnet/minecraft/world/entity/EquipmentSlot;" +
                            "Lnet/minecraft/world/item/ItemStack;)" +
                            "Lnet/minecraft/world/item/ItemStack;",
                    false
            ));
        }
        String interfaceOwner =
                "net/solvolin/phantomequipment/compat/semantic/EquipmentLiftRuntime$ArmorDiscoveryStep";
        String sam = "(Lnet/minecraft/world/item/ItemStack;Ljava/lang/String;)V";
        InsnList append = new InsnList();
        // After the append sink call, discoverArmor gets the owner and an ArmorDiscoveryStep
        // capturing the sink receiver, typed as owner's class, which forwards each ItemStack and
        // String pair to the bridge.
        append.add(new VarInsnNode(Opcodes.ALOAD, plan.ownerLocal()));
        append.add(new VarInsnNode(Opcodes.ALOAD, plan.sinkReceiverLocal()));
        append.add(new InvokeDynamicInsnNode(
                "accept",
                "(L" + owner.name + ";)L" + interfaceOwner + ';',
                LAMBDA_METAFACTORY,
                Type.getMethodType(sam),
                staticImplementationHandle(owner, bridge.name, bridge.desc),
                Type.getMethodType(sam)
        ));
        append.add(new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                EquipmentLiftAnalyzer.RUNTIME_OWNER,
                "discoverArmor",
                "(Ljava/lang/Object;L" + interfaceOwner + ";)V",
                false
        ));
        method.instructions.insert(real.get(plan.appendSinkOrdinal()), append);
        // Room for owner and receiver, and for the two extra values DUP2 leaves at each read.
        method.maxStack += 4;
        owner.methods.add(bridge);
        return true;
    }

    private static boolean matchesDiscoverySink(
            AbstractInsnNode instruction,
            EquipmentLiftPlan.Discovery plan,
            int opcode,
            boolean isInterface
    ) {
        return instruction instanceof MethodInsnNode sink &&
                sink.getOpcode() == opcode &&
                sink.itf == isInterface &&
                sink.owner.equals(plan.sinkOwner()) &&
                sink.name.equals(plan.sinkMethod()) &&
                sink.desc.equals(plan.sinkDescriptor());
    }

    /**
     * True only for a GETSTATIC of EquipmentSlot.HEAD, CHEST, LEGS or FEET typed as EquipmentSlot;
     * any other field name gives false.
     */
    private static boolean isArmorSlotField(FieldInsnNode field) {
        if (field.getOpcode() != Opcodes.GETSTATIC ||
                !field.owner.equals("net/minecraft/world/entity/EquipmentSlot") ||
                !field.desc.equals("Lnet/minecraft/world/entity/EquipmentSlot;")) {
            return false;
        }
        return field.name.equals("HEAD") || field.name.equals("CHEST") ||
                field.name.equals("LEGS") || field.name.equals("FEET");
    }

    /**
     * Builds a static trampoline taking the owner, an ItemStack and a String that invokes the sink
     * on its first argument with the plan's opcode and interface flag, so a lambda can reach the
     * private instance sink. Returns null unless the sink descriptor is exactly (ItemStack,
     * String)V, the shape the bridge forwards.
     */
    private static MethodNode createDiscoveryBridge(
            ClassNode owner,
            MethodNode source,
            EquipmentLiftPlan.Discovery plan
    ) {
        if (!plan.sinkDescriptor().equals("(Lnet/minecraft/world/item/ItemStack;Ljava/lang/String;)V")) {
            return null;
        }

        MethodNode bridge = new MethodNode(
                Opcodes.ASM9,
                Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
                uniqueSliceName(owner, source.name + "$discovery", plan.methodFingerprint()),
                "(L" + owner.name + ";Lnet/minecraft/world/item/ItemStack;Ljava/lang/String;)V",
                null,
                null
        );
        bridge.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
        bridge.instructions.add(new VarInsnNode(Opcodes.ALOAD, 1));
        bridge.instructions.add(new VarInsnNode(Opcodes.ALOAD, 2));
        bridge.instructions.add(new MethodInsnNode(
                plan.appendSinkOpcode(),
                plan.sinkOwner(),
                plan.sinkMethod(),
                plan.sinkDescriptor(),
                plan.appendSinkInterface()
        ));
        bridge.instructions.add(new InsnNode(Opcodes.RETURN));
        bridge.maxLocals = 3;
        bridge.maxStack = 3;
        return bridge;
    }

    /**
     * Replaces the handling of one read stack: the read's operands are duplicated, the ASTORE of
     * its result and everything up to the terminal RETURN are removed, and the stack plus operands
     * go to visitSlotStackOperation, visitInventoryStackOperation or
     * visitInventoryArmorStackOperation with a StackOperationStep lambda over a helper holding the
     * removed body. The read must be followed directly by ASTORE into the plan's stack local.
     */
    private static boolean applyStackOperation(
            ClassNode owner,
            MethodNode method,
            EquipmentLiftPlan.StackOperation plan
    ) {
        List<AbstractInsnNode> real = EquipmentLiftAnalyzer.executable(method);
        if (plan.readOrdinal() < 0 || plan.bodyStartOrdinal() < 0 ||
                plan.returnOrdinal() < 0 || plan.readOrdinal() >= real.size() ||
                plan.bodyStartOrdinal() >= real.size() || plan.returnOrdinal() >= real.size() ||
                plan.bodyStartOrdinal() >= plan.returnOrdinal()) {
            return false;
        }

        AbstractInsnNode read = real.get(plan.readOrdinal());
        AbstractInsnNode bodyStart = real.get(plan.bodyStartOrdinal());
        AbstractInsnNode terminal = real.get(plan.returnOrdinal());
        if (terminal.getOpcode() != Opcodes.RETURN ||
                plan.readOrdinal() + 1 >= real.size() ||
                !(real.get(plan.readOrdinal() + 1) instanceof VarInsnNode stackStore) ||
                stackStore.getOpcode() != Opcodes.ASTORE ||
                stackStore.var != plan.stackLocal()) {
            return false;
        }

        // The helper is copied before any edit, so it holds the original body.
        MethodNode helper = createStackOperationHelper(owner, method, plan, bodyStart, terminal);
        if (helper == null) {
            return false;
        }

        // removeStart is fixed first: code inserted before the read and the invocation inserted
        // right after it leave it in place, so removal begins at the original ASTORE and the new
        // code survives.
        AbstractInsnNode removeStart = read.getNext();
        if (!preserveReadOperands(method, real, read, plan.source())) {
            return false;
        }
        List<Type> captureTypes = new ArrayList<>(plan.captures().size());
        InsnList invocation = new InsnList();
        for (EquipmentLiftPlan.Capture capture : plan.captures()) {
            Type type = Type.getType(capture.descriptor());
            captureTypes.add(type);
            invocation.add(new VarInsnNode(type.getOpcode(Opcodes.ILOAD), capture.local()));
        }
        String interfaceOwner =
                "net/solvolin/phantomequipment/compat/semantic/EquipmentLiftRuntime$StackOperationStep";
        String sam = "(Lnet/minecraft/world/item/ItemStack;)V";
        invocation.add(new InvokeDynamicInsnNode(
                "accept",
                Type.getMethodDescriptor(
                        Type.getObjectType(interfaceOwner),
                        captureTypes.toArray(Type[]::new)
                ),
                LAMBDA_METAFACTORY,
                Type.getMethodType(sam),
                staticImplementationHandle(owner, helper.name, helper.desc),
                Type.getMethodType(sam)
        ));
        boolean inventoryItem =
                plan.source() == EquipmentLiftPlan.ReadSource.INVENTORY_GET_ITEM;
        boolean inventoryArmor =
                plan.source() == EquipmentLiftPlan.ReadSource.INVENTORY_GET_ARMOR;
        if (!inventoryItem && !inventoryArmor &&
                plan.source() != EquipmentLiftPlan.ReadSource.ENTITY_SLOT) {
            return false;
        }
        invocation.add(new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                EquipmentLiftAnalyzer.RUNTIME_OWNER,
                inventoryItem
                        ? "visitInventoryStackOperation"
                        : inventoryArmor
                            ? "visitInventoryArmorStackOperation"
                            : "visitSlotStackOperation",
                !inventoryItem && !inventoryArmor
                        ? "(Ljava/lang/Object;Lnet/minecraft/world/entity/EquipmentSlot;" +
                                "Lnet/minecraft/world/item/ItemStack;L" + interfaceOwner + ";)V"
                        : "(Ljava/lang/Object;ILnet/minecraft/world/item/ItemStack;L" + interfaceOwner + ";)V",
                false
        ));
        // Trace for ENTITY_SLOT: receiver, slot → DUP2 → receiver, slot, receiver, slot →
        // getItemBySlot → receiver, slot, stack → captures and step → visitSlotStackOperation.
        // Inventory sources pass the int index instead of the slot.
        method.instructions.insert(read, invocation);

        boolean reachedTerminal = false;
        // Labels are kept for jumps from outside the span; the terminal RETURN is kept and ends
        // the method after the runtime call.
        for (AbstractInsnNode cursor = removeStart; cursor != null; ) {
            if (cursor == terminal) {
                reachedTerminal = true;
                break;
            }
            AbstractInsnNode next = cursor.getNext();
            if (!(cursor instanceof LabelNode)) {
                method.instructions.remove(cursor);
            }
            cursor = next;
        }
        if (!reachedTerminal) {
            return false;
        }

        method.maxStack += Math.max(6, plan.captures().size() * 2 + 4);
        owner.methods.add(helper);
        return true;
    }

    /**
     * Copies bodyStart up to, not including, the terminal into a static void method whose
     * parameters are the captures then the ItemStack, which stands for the plan's stack local; a
     * RETURN is appended. Labels just before the terminal fall inside the copied range, so jumps
     * to them land on that RETURN.
     */
    private static MethodNode createStackOperationHelper(
            ClassNode owner,
            MethodNode sourceMethod,
            EquipmentLiftPlan.StackOperation plan,
            AbstractInsnNode bodyStart,
            AbstractInsnNode terminal
    ) {
        List<Type> parameters = new ArrayList<>(plan.captures().size() + 1);
        Map<Integer, Integer> locals = new HashMap<>();
        int nextLocal = 0;
        for (EquipmentLiftPlan.Capture capture : plan.captures()) {
            Type type = Type.getType(capture.descriptor());
            parameters.add(type);
            locals.put(capture.local(), nextLocal);
            nextLocal += type.getSize();
        }
        Type stackType = Type.getObjectType("net/minecraft/world/item/ItemStack");
        parameters.add(stackType);
        // The stack parameter occupies one slot, the size of a reference.
        locals.put(plan.stackLocal(), nextLocal++);
        MethodNode helper = new MethodNode(
                Opcodes.ASM9,
                Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
                uniqueSliceName(owner, sourceMethod.name, plan.methodFingerprint()),
                Type.getMethodDescriptor(Type.VOID_TYPE, parameters.toArray(Type[]::new)),
                null,
                null
        );

        // Start copying at the labels, frames and line numbers directly preceding the body.
        AbstractInsnNode cloneStart = bodyStart;
        while (cloneStart.getPrevious() != null && cloneStart.getPrevious().getOpcode() < 0) {
            cloneStart = cloneStart.getPrevious();
        }

        Map<LabelNode, LabelNode> labels = new HashMap<>();
        AbstractInsnNode cursor = cloneStart;
        while (cursor != null && cursor != terminal) {
            if (cursor instanceof LabelNode label) {
                labels.putIfAbsent(label, new LabelNode());
            } else if (cursor instanceof JumpInsnNode jump) {
                labels.putIfAbsent(jump.label, new LabelNode());
            } else if (cursor instanceof TableSwitchInsnNode table) {
                labels.putIfAbsent(table.dflt, new LabelNode());
                for (LabelNode target : table.labels) {
                    labels.putIfAbsent(target, new LabelNode());
                }
            } else if (cursor instanceof LookupSwitchInsnNode lookup) {
                labels.putIfAbsent(lookup.dflt, new LabelNode());
                for (LabelNode target : lookup.labels) {
                    labels.putIfAbsent(target, new LabelNode());
                }
            }
            cursor = cursor.getNext();
        }
        if (cursor != terminal) {
            return null;
        }

        Map<Integer, Integer> internalSizes = new HashMap<>();
        int[] next = {nextLocal};
        cursor = cloneStart;
        while (cursor != null && cursor != terminal) {
            if (cursor instanceof FrameNode || cursor.getType() == AbstractInsnNode.LINE) {
                cursor = cursor.getNext();
                continue;
            }
            if (cursor instanceof VarInsnNode variable) {
                int mapped = mappedLocal(
                        variable.var,
                        localSize(variable.getOpcode()),
                        locals,
                        internalSizes,
                        next
                );
                if (mapped < 0) {
                    return null;
                }
                helper.instructions.add(new VarInsnNode(variable.getOpcode(), mapped));
            } else if (cursor instanceof IincInsnNode increment) {
                int mapped = mappedLocal(increment.var, 1, locals, internalSizes, next);
                if (mapped < 0) {
                    return null;
                }
                helper.instructions.add(new IincInsnNode(mapped, increment.incr));
            } else {
                helper.instructions.add(cursor.clone(labels));
            }
            cursor = cursor.getNext();
        }
        helper.instructions.add(new InsnNode(Opcodes.RETURN));
        helper.maxLocals = next[0];
        helper.maxStack = Math.max(8, sourceMethod.maxStack);
        return helper;
    }

    /**
     * For a method returning int or boolean that reads Inventory.armor and then runs a tail ending
     * in IRETURN, replaces everything after the GETFIELD with anyInventoryColumn on the inventory,
     * passing a BooleanColumnStep that captures the list value and the plan's captures. The step's
     * helper pushes the captured list first and then replays the tail, so the tail sees the list
     * where the GETFIELD left it.
     */
    private static boolean applyArmorColumnIteration(
            ClassNode owner,
            MethodNode method,
            EquipmentLiftPlan.ArmorColumnIteration plan
    ) {
        List<AbstractInsnNode> real = EquipmentLiftAnalyzer.executable(method);
        if (method.tryCatchBlocks != null && !method.tryCatchBlocks.isEmpty() ||
                plan.source() != EquipmentLiftPlan.IterationSource.INVENTORY_ARMOR_LIST ||
                plan.sourceOperandOrdinal() < 0 || plan.sourceResultOrdinal() < 0 ||
                plan.tailStartOrdinal() < 0 || plan.returnOrdinal() < 0 ||
                plan.sourceOperandOrdinal() >= real.size() ||
                plan.sourceResultOrdinal() >= real.size() ||
                plan.tailStartOrdinal() >= real.size() ||
                plan.returnOrdinal() >= real.size() ||
                plan.tailStartOrdinal() > plan.returnOrdinal()) {
            return false;
        }

        AbstractInsnNode source = real.get(plan.sourceResultOrdinal());
        AbstractInsnNode tailStart = real.get(plan.tailStartOrdinal());
        AbstractInsnNode terminal = real.get(plan.returnOrdinal());
        if (!(source instanceof FieldInsnNode field) ||
                field.getOpcode() != Opcodes.GETFIELD ||
                !field.owner.equals("net/minecraft/world/entity/player/Inventory") ||
                !field.name.equals("armor") ||
                !field.desc.equals("Lnet/minecraft/core/NonNullList;") ||
                terminal.getOpcode() != Opcodes.IRETURN) {
            return false;
        }

        MethodNode helper = createArmorColumnIterationHelper(
                owner,
                method,
                plan,
                tailStart,
                terminal
        );
        if (helper == null) {
            return false;
        }

        AbstractInsnNode removeStart = source.getNext();
        // Trace: inventory → DUP → inventory, inventory → GETFIELD armor → inventory, list →
        // captures and step, the list being the first capture → inventory, step →
        // anyInventoryColumn → boolean → IRETURN.
        method.instructions.insertBefore(source, new InsnNode(Opcodes.DUP));
        Type selectedType = Type.getType(plan.selectedDescriptor());
        List<Type> captureTypes = new ArrayList<>(plan.captures().size() + 1);
        captureTypes.add(selectedType);
        InsnList invocation = new InsnList();
        for (EquipmentLiftPlan.Capture capture : plan.captures()) {
            Type type = Type.getType(capture.descriptor());
            captureTypes.add(type);
            invocation.add(new VarInsnNode(type.getOpcode(Opcodes.ILOAD), capture.local()));
        }
        String interfaceOwner =
                "net/solvolin/phantomequipment/compat/semantic/EquipmentLiftRuntime$BooleanColumnStep";
        invocation.add(new InvokeDynamicInsnNode(
                "test",
                Type.getMethodDescriptor(
                        Type.getObjectType(interfaceOwner),
                        captureTypes.toArray(Type[]::new)
                ),
                LAMBDA_METAFACTORY,
                Type.getMethodType("()Z"),
                staticImplementationHandle(owner, helper.name, helper.desc),
                Type.getMethodType("()Z")
        ));
        invocation.add(new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                EquipmentLiftAnalyzer.RUNTIME_OWNER,
                "anyInventoryColumn",
                "(Ljava/lang/Object;L" + interfaceOwner + ";)Z",
                false
        ));
        invocation.add(new InsnNode(Opcodes.IRETURN));
        method.instructions.insert(source, invocation);

        boolean reachedTerminal = false;
        // Removal includes the terminal IRETURN, since the inserted IRETURN now ends the method.
        for (AbstractInsnNode cursor = removeStart; cursor != null; ) {
            AbstractInsnNode next = cursor.getNext();
            if (!(cursor instanceof LabelNode)) {
                method.instructions.remove(cursor);
            }
            if (cursor == terminal) {
                reachedTerminal = true;
                break;
            }
            cursor = next;
        }
        if (!reachedTerminal) {
            return false;
        }

        sanitizeLocalVariableMetadata(method);
        method.maxStack += Math.max(8, plan.captures().size() * 2 + 5);
        owner.methods.add(helper);
        return true;
    }

    /**
     * Drops local variable entries and annotation ranges that no longer cover code. Each label is
     * mapped to the number of executable instructions before it; a range is kept only when both
     * labels are still present, its start lies before the end of code, and start <= end <= code
     * end. Example: with 10 instructions, ranges 10 to 10 and 3 to 2 are dropped, while 3 to 3 is
     * kept.
     */
    private static void sanitizeLocalVariableMetadata(MethodNode method) {
        Map<LabelNode, Integer> boundaries = new HashMap<>();
        int executableCount = 0;
        for (AbstractInsnNode cursor = method.instructions.getFirst();
             cursor != null;
             cursor = cursor.getNext()) {
            if (cursor instanceof LabelNode label) {
                boundaries.put(label, executableCount);
            } else if (cursor.getOpcode() >= 0) {
                executableCount++;
            }
        }
        int codeEnd = executableCount;

        if (method.localVariables != null) {
            method.localVariables.removeIf(variable ->
                    !isValidLocalVariableRange(
                            variable.start,
                            variable.end,
                            boundaries,
                            codeEnd
                    )
            );
        }
        sanitizeLocalVariableAnnotations(method.visibleLocalVariableAnnotations, boundaries, codeEnd);
        sanitizeLocalVariableAnnotations(method.invisibleLocalVariableAnnotations, boundaries, codeEnd);
    }

    private static void sanitizeLocalVariableAnnotations(
            List<LocalVariableAnnotationNode> annotations,
            Map<LabelNode, Integer> boundaries,
            int codeEnd
    ) {
        if (annotations == null) {
            return;
        }
        // start, end and index are parallel lists; a missing list or mismatched lengths drop the
        // annotation. Ranges are removed from the back so earlier indices stay valid, and an
        // annotation with no range left is dropped.
        annotations.removeIf(annotation -> {
            if (annotation.start == null || annotation.end == null || annotation.index == null ||
                    annotation.start.size() != annotation.end.size() ||
                    annotation.start.size() != annotation.index.size()) {
                return true;
            }
            for (int index = annotation.start.size() - 1; index >= 0; index--) {
                if (!isValidLocalVariableRange(
                        annotation.start.get(index),
                        annotation.end.get(index),
                        boundaries,
                        codeEnd
                )) {
                    annotation.start.remove(index);
                    annotation.end.remove(index);
                    annotation.index.remove(index);
                }
            }
            return annotation.start.isEmpty();
        });
    }

    private static boolean isValidLocalVariableRange(
            LabelNode start,
            LabelNode end,
            Map<LabelNode, Integer> boundaries,
            int codeEnd
    ) {
        Integer startBoundary = boundaries.get(start);
        Integer endBoundary = boundaries.get(end);
        return startBoundary != null &&
                endBoundary != null &&
                startBoundary < codeEnd &&
                startBoundary <= endBoundary &&
                endBoundary <= codeEnd;
    }

    /**
     * Builds a static boolean method whose first parameter has plan.selectedDescriptor's type,
     * followed by the captures. It loads parameter 0 first, then copies the tail from tailStart
     * through the terminal IRETURN inclusive, so the tail's own return ends the helper. Capture
     * slots follow the selected value's slots; other locals are remapped fresh.
     */
    private static MethodNode createArmorColumnIterationHelper(
            ClassNode owner,
            MethodNode sourceMethod,
            EquipmentLiftPlan.ArmorColumnIteration plan,
            AbstractInsnNode tailStart,
            AbstractInsnNode terminal
    ) {
        Type selectedType = Type.getType(plan.selectedDescriptor());
        List<Type> parameters = new ArrayList<>(plan.captures().size() + 1);
        parameters.add(selectedType);
        Map<Integer, Integer> locals = new HashMap<>();
        int nextLocal = selectedType.getSize();
        for (EquipmentLiftPlan.Capture capture : plan.captures()) {
            Type type = Type.getType(capture.descriptor());
            parameters.add(type);
            locals.put(capture.local(), nextLocal);
            nextLocal += type.getSize();
        }
        MethodNode helper = new MethodNode(
                Opcodes.ASM9,
                Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
                uniqueSliceName(owner, sourceMethod.name + "$column", plan.methodFingerprint()),
                Type.getMethodDescriptor(Type.BOOLEAN_TYPE, parameters.toArray(Type[]::new)),
                null,
                null
        );
        helper.instructions.add(new VarInsnNode(selectedType.getOpcode(Opcodes.ILOAD), 0));
        AbstractInsnNode cloneStart = tailStart;
        while (cloneStart.getPrevious() != null && cloneStart.getPrevious().getOpcode() < 0) {
            cloneStart = cloneStart.getPrevious();
        }
        Map<LabelNode, LabelNode> labels = new HashMap<>();
        AbstractInsnNode cursor = cloneStart;
        while (cursor != null) {
            if (cursor instanceof LabelNode label) {
                labels.putIfAbsent(label, new LabelNode());
            } else if (cursor instanceof JumpInsnNode jump) {
                labels.putIfAbsent(jump.label, new LabelNode());
            } else if (cursor instanceof TableSwitchInsnNode table) {
                labels.putIfAbsent(table.dflt, new LabelNode());
                for (LabelNode target : table.labels) {
                    labels.putIfAbsent(target, new LabelNode());
                }
            } else if (cursor instanceof LookupSwitchInsnNode lookup) {
                labels.putIfAbsent(lookup.dflt, new LabelNode());
                for (LabelNode target : lookup.labels) {
                    labels.putIfAbsent(target, new LabelNode());
                }
            }
            if (cursor == terminal) {
                break;
            }
            cursor = cursor.getNext();
        }
        if (cursor != terminal) {
            return null;
        }
        Map<Integer, Integer> internalSizes = new HashMap<>();
        int[] next = {nextLocal};
        cursor = cloneStart;
        while (cursor != null) {
            if (cursor instanceof FrameNode || cursor.getType() == AbstractInsnNode.LINE) {
                if (cursor == terminal) {
                    break;
                }
                cursor = cursor.getNext();
                continue;
            }
            if (cursor instanceof VarInsnNode variable) {
                int mapped = mappedLocal(
                        variable.var,
                        localSize(variable.getOpcode()),
                        locals,
                        internalSizes,
                        next
                );
                if (mapped < 0) {
                    return null;
                }
                helper.instructions.add(new VarInsnNode(variable.getOpcode(), mapped));
            } else if (cursor instanceof IincInsnNode increment) {
                int mapped = mappedLocal(increment.var, 1, locals, internalSizes, next);
                if (mapped < 0) {
                    return null;
                }
                helper.instructions.add(new IincInsnNode(mapped, increment.incr));
            } else {
                helper.instructions.add(cursor.clone(labels));
            }
            if (cursor == terminal) {
                break;
            }
            cursor = cursor.getNext();
        }
        helper.maxLocals = next[0];
        // One more stack slot for the selected value loaded ahead of the tail.
        helper.maxStack = Math.max(8, sourceMethod.maxStack + 1);
        return helper;
    }

    /**
     * Replaces a loop over armor stacks with one call to visitArmor(owner, iterable, packed slots,
     * step), where the step is an ArmorStackStep over a helper holding one loop body. Everything
     * after the source instruction through the back-edge jump is removed, labels excepted.
     */
    private static boolean applyArmorIteration(
            ClassNode owner,
            MethodNode method,
            EquipmentLiftPlan.ArmorIteration plan
    ) {
        List<AbstractInsnNode> real = EquipmentLiftAnalyzer.executable(method);
        if (plan.sourceOperandOrdinal() < 0 || plan.sourceResultOrdinal() < 0 ||
                plan.bodyStartOrdinal() < 0 || plan.backEdgeOrdinal() < 0 ||
                plan.sourceOperandOrdinal() >= real.size() ||
                plan.sourceResultOrdinal() >= real.size() ||
                plan.bodyStartOrdinal() >= real.size() ||
                plan.backEdgeOrdinal() >= real.size() ||
                plan.bodyStartOrdinal() > plan.backEdgeOrdinal()) {
            return false;
        }

        AbstractInsnNode operand = real.get(plan.sourceOperandOrdinal());
        AbstractInsnNode source = real.get(plan.sourceResultOrdinal());
        AbstractInsnNode bodyStart = real.get(plan.bodyStartOrdinal());
        AbstractInsnNode backEdge = real.get(plan.backEdgeOrdinal());
        if (!(backEdge instanceof JumpInsnNode loopBack)) {
            return false;
        }

        MethodNode helper = createIterationHelper(
                owner,
                method,
                plan,
                bodyStart,
                backEdge,
                loopBack.label
        );
        if (helper == null) {
            return false;
        }

        AbstractInsnNode removeStart = source.getNext();
        switch (plan.source()) {
            case EXPLICIT_LIST ->
                    method.instructions.insertBefore(operand, new VarInsnNode(Opcodes.ALOAD, plan.ownerLocal()));
            // DUP keeps the object the source reads from beneath the iterable it produces.
            case ENTITY_ARMOR_SLOTS, INVENTORY_ARMOR_LIST ->
                    method.instructions.insertBefore(source, new InsnNode(Opcodes.DUP));
        }

        List<Type> captureTypes = new ArrayList<>(plan.captures().size());
        InsnList invocation = new InsnList();
        // LdcInsnNode with an int pushes the packed slots as visitArmor's int argument.
        invocation.add(new LdcInsnNode(plan.packedArmorSlots()));
        for (EquipmentLiftPlan.Capture capture : plan.captures()) {
            Type type = Type.getType(capture.descriptor());
            captureTypes.add(type);
            invocation.add(new VarInsnNode(type.getOpcode(Opcodes.ILOAD), capture.local()));
        }
        String interfaceOwner =
                "net/solvolin/phantomequipment/compat/semantic/EquipmentLiftRuntime$ArmorStackStep";
        String sam = "(Lnet/minecraft/world/item/ItemStack;)V";
        invocation.add(new InvokeDynamicInsnNode(
                "accept",
                Type.getMethodDescriptor(
                        Type.getObjectType(interfaceOwner),
                        captureTypes.toArray(Type[]::new)
                ),
                LAMBDA_METAFACTORY,
                Type.getMethodType(sam),
                staticImplementationHandle(owner, helper.name, helper.desc),
                Type.getMethodType(sam)
        ));
        invocation.add(new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                EquipmentLiftAnalyzer.RUNTIME_OWNER,
                "visitArmor",
                "(Ljava/lang/Object;" +
                        "Ljava/lang/Iterable;" +
                        "IL" + interfaceOwner + ";)V",
                false
        ));
        method.instructions.insert(source, invocation);

        boolean removedBackEdge = false;
        // Removal includes the back edge, so the loop no longer repeats; the runtime call stands
        // in its place.
        for (AbstractInsnNode cursor = removeStart; cursor != null; ) {
            AbstractInsnNode next = cursor.getNext();
            if (!(cursor instanceof LabelNode)) {
                method.instructions.remove(cursor);
            }
            if (cursor == backEdge) {
                removedBackEdge = true;
                break;
            }
            cursor = next;
        }
        if (!removedBackEdge) {
            return false;
        }

        method.maxStack += Math.max(6, plan.captures().size() * 2 + 4);
        owner.methods.add(helper);
        return true;
    }

    /**
     * Copies the loop body from bodyStart up to the back-edge jump into a static void method
     * taking the captures then the current ItemStack, which replaces the plan's stack local. Jumps
     * back to the loop header go to a label before the appended RETURN, so one helper call handles
     * one element.
     */
    private static MethodNode createIterationHelper(
            ClassNode owner,
            MethodNode sourceMethod,
            EquipmentLiftPlan.ArmorIteration plan,
            AbstractInsnNode bodyStart,
            AbstractInsnNode backEdge,
            LabelNode loopHeader
    ) {
        List<Type> parameters = new ArrayList<>(plan.captures().size() + 1);
        Map<Integer, Integer> locals = new HashMap<>();
        int nextLocal = 0;
        for (EquipmentLiftPlan.Capture capture : plan.captures()) {
            Type type = Type.getType(capture.descriptor());
            parameters.add(type);
            locals.put(capture.local(), nextLocal);
            nextLocal += type.getSize();
        }
        Type stackType = Type.getObjectType("net/minecraft/world/item/ItemStack");
        parameters.add(stackType);
        locals.put(plan.stackLocal(), nextLocal);
        nextLocal++;

        String descriptor = Type.getMethodDescriptor(
                Type.VOID_TYPE,
                parameters.toArray(Type[]::new)
        );
        String helperName = uniqueSliceName(owner, sourceMethod.name, plan.methodFingerprint());
        MethodNode helper = new MethodNode(
                Opcodes.ASM9,
                Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
                helperName,
                descriptor,
                null,
                null
        );

        Map<LabelNode, LabelNode> labels = new HashMap<>();
        LabelNode returned = new LabelNode();
        // The loop header also maps to the return label in the clone map, so any other reference
        // to the header resolves there.
        labels.put(loopHeader, returned);
        AbstractInsnNode cloneStart = bodyStart;
        while (cloneStart.getPrevious() != null && cloneStart.getPrevious().getOpcode() < 0) {
            cloneStart = cloneStart.getPrevious();
        }
        for (AbstractInsnNode cursor = cloneStart; cursor != null && cursor != backEdge; ) {
            if (cursor instanceof LabelNode label) {
                labels.putIfAbsent(label, new LabelNode());
            } else if (cursor instanceof JumpInsnNode jump && jump.label != loopHeader) {
                labels.putIfAbsent(jump.label, new LabelNode());
            }
            cursor = cursor.getNext();
        }

        Map<Integer, Integer> internalSizes = new HashMap<>();
        int[] next = {nextLocal};
        for (AbstractInsnNode cursor = cloneStart; cursor != null && cursor != backEdge; cursor = cursor.getNext()) {
            if (cursor instanceof FrameNode || cursor.getType() == AbstractInsnNode.LINE) {
                continue;
            }
            if (cursor instanceof VarInsnNode variable) {
                int mapped = mappedLocal(
                        variable.var,
                        localSize(variable.getOpcode()),
                        locals,
                        internalSizes,
                        next
                );
                if (mapped < 0) {
                    return null;
                }
                helper.instructions.add(new VarInsnNode(variable.getOpcode(), mapped));
            } else if (cursor instanceof IincInsnNode increment) {
                int mapped = mappedLocal(increment.var, 1, locals, internalSizes, next);
                if (mapped < 0) {
                    return null;
                }
                helper.instructions.add(new IincInsnNode(mapped, increment.incr));
            } else if (cursor instanceof JumpInsnNode jump) {
                LabelNode target = jump.label == loopHeader ? returned : labels.get(jump.label);
                if (target == null) {
                    return null;
                }
                helper.instructions.add(new JumpInsnNode(jump.getOpcode(), target));
            } else {
                helper.instructions.add(cursor.clone(labels));
            }
        }
        helper.instructions.add(returned);
        helper.instructions.add(new InsnNode(Opcodes.RETURN));
        helper.maxLocals = next[0];
        helper.maxStack = Math.max(8, sourceMethod.maxStack);
        return helper;
    }

    /**
     * H_INVOKESTATIC handle to a method of owner; the interface flag follows owner's ACC_INTERFACE
     * bit, since a handle to an interface's static method must say so.
     */
    private static Handle staticImplementationHandle(
            ClassNode owner,
            String methodName,
            String methodDescriptor
    ) {
        return new Handle(
                Opcodes.H_INVOKESTATIC,
                owner.name,
                methodName,
                methodDescriptor,
                (owner.access & Opcodes.ACC_INTERFACE) != 0
        );
    }

    /**
     * Returns the helper slot for a source local. Captured and already seen locals keep their
     * mapping; a new local gets the next free slot and advances next by its size. A local used
     * with two sizes, such as ISTORE 4 then LLOAD 4, returns -1 and the caller gives up the copy.
     * Example: with next at 3, source local 7 first seen by DLOAD gets slot 3 and next becomes 5.
     */
    private static int mappedLocal(
            int original,
            int size,
            Map<Integer, Integer> locals,
            Map<Integer, Integer> internalSizes,
            int[] next
    ) {
        Integer mapped = locals.get(original);
        if (mapped != null) {
            return mapped;
        }

        // Allocate a fresh helper local for a source local first seen inside the copied body.
        Integer knownSize = internalSizes.get(original);
        if (knownSize != null && knownSize != size) {
            return -1;
        }

        int allocated = next[0];
        locals.put(original, allocated);
        internalSizes.put(original, size);
        next[0] += size;
        return allocated;
    }

    /**
     * Long and double loads and stores take two slots; other local instructions, and IINC, take
     * one.
     */
    private static int localSize(int opcode) {
        return opcode == Opcodes.LLOAD || opcode == Opcodes.LSTORE ||
                opcode == Opcodes.DLOAD || opcode == Opcodes.DSTORE ? 2 : 1;
    }

    /**
     * Name for helpers copied from part of a method: phantomEquipment$semanticBody$slice$ plus 12
     * fingerprint characters, $ and the source name, with $1, $2 and so on while owner already has
     * a method of that name, descriptors ignored. Names are checked against owner's current
     * methods, so each helper must be added before the next name is chosen.
     */
    private static String uniqueSliceName(
            ClassNode owner,
            String originalName,
            String fingerprint
    ) {
        String base = "phantomEquipment$semanticBody$slice$" + fingerprint.substring(0, 12) +
                '$' + originalName;
        String candidate = base;
        int suffix = 1;
        while (hasMethodNamed(owner, candidate)) {
            candidate = base + '$' + suffix++;
        }
        return candidate;
    }

    /**
     * Name for a whole method moved aside behind a wrapper; same scheme without the slice segment.
     */
    private static String uniqueBodyName(
            ClassNode owner,
            String originalName,
            String fingerprint
    ) {
        String base = "phantomEquipment$semanticBody$" + fingerprint.substring(0, 12) +
                '$' + originalName;
        String candidate = base;
        int suffix = 1;
        while (hasMethodNamed(owner, candidate)) {
            candidate = base + '$' + suffix++;
        }
        return candidate;
    }

    private static boolean hasMethodNamed(ClassNode owner, String name) {
        for (MethodNode method : owner.methods) {
            if (method.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Total local slots of the arguments; for (JID) that is 2 + 1 + 2 = 5.
     */
    private static int argumentLocalSize(Type[] arguments) {
        int result = 0;
        for (Type argument : arguments) {
            result += argument.getSize();
        }
        return result;
    }

    /**
     * First method matching both name and descriptor, or null.
     */
    private static MethodNode findMethod(ClassNode owner, String name, String descriptor) {
        for (MethodNode method : owner.methods) {
            if (method.name.equals(name) && method.desc.equals(descriptor)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Describes the fold for one primitive type: the value type, the step interface, the runtime
     * method and its descriptor, and the step's single-method descriptor.
     */
    private record RuntimeFold(
            Type valueType,
            String interfaceOwner,
            String runtimeMethod,
            String runtimeDescriptor,
            String samDescriptor
    ) {
        /**
         * Example: 'J' yields foldLong taking Object, EquipmentSlot, long and LongFoldStep and
         * returning long, with step method (J)J. Any character other than I, J, F or D yields
         * null, which applyFold treats as a refusal.
         */
        private static RuntimeFold of(char descriptor) {
            String prefix = "(Ljava/lang/Object;" +
                    "Lnet/minecraft/world/entity/EquipmentSlot;";
            String owner = EquipmentLiftAnalyzer.RUNTIME_OWNER;
            return switch (descriptor) {
                case 'I' -> new RuntimeFold(
                        Type.INT_TYPE,
                        owner + "$IntFoldStep",
                        "foldInt",
                        prefix + "IL" + owner + "$IntFoldStep;)I",
                        "(I)I"
                );
                case 'J' -> new RuntimeFold(
                        Type.LONG_TYPE,
                        owner + "$LongFoldStep",
                        "foldLong",
                        prefix + "JL" + owner + "$LongFoldStep;)J",
                        "(J)J"
                );
                case 'F' -> new RuntimeFold(
                        Type.FLOAT_TYPE,
                        owner + "$FloatFoldStep",
                        "foldFloat",
                        prefix + "FL" + owner + "$FloatFoldStep;)F",
                        "(F)F"
                );
                case 'D' -> new RuntimeFold(
                        Type.DOUBLE_TYPE,
                        owner + "$DoubleFoldStep",
                        "foldDouble",
                        prefix + "DL" + owner + "$DoubleFoldStep;)D",
                        "(D)D"
                );
                default -> null;
            };
        }
    }

    /**
     * Holds one validated cache method rewrite, so every method can be checked and built before
     * any is changed.
     */
    private record StatefulMethodRewrite(
            MethodNode source,
            MethodNode helper,
            InsnList wrapper,
            int regionStartOrdinal,
            int returnOrdinal
    ) {}
}
