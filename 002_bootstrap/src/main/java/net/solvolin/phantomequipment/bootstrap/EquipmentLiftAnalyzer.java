/*
 * Matches the bytecode of each method in one class against a fixed set of equipment-read shapes,
 * using the ASM tree API, and turns each match into an EquipmentLiftPlan record. Each record holds
 * the method's name, descriptor, a SHA-256 fingerprint of its instructions and the instruction
 * ordinals the plan depends on. analyze is the entry point: StatefulArmorCacheAnalyzer gets the
 * first say for the whole class, and otherwise each concrete method runs through a chain of
 * analyzers until one matches. The analyzers share a toolkit: executable and instructionIndices
 * turn jumps into ordinals, equipmentReadSource recognises equipment reads, worklist walkers check
 * region entries and local liveness, and ASM Analyzer runs with custom interpreters supply typed
 * and tainted frames for captures. Every analyzer returns null or an empty list when its shape
 * does not fit, so a miss falls through to the next one.
 */
package net.solvolin.phantomequipment.bootstrap;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.solvolin.phantomequipment.bootstrap.EquipmentLiftPlan.Any;
import net.solvolin.phantomequipment.bootstrap.EquipmentLiftPlan.AnyPredicate;
import net.solvolin.phantomequipment.bootstrap.EquipmentLiftPlan.AnyPredicateKind;
import net.solvolin.phantomequipment.bootstrap.EquipmentLiftPlan.EquipmentOwnerAccessor;
import net.solvolin.phantomequipment.bootstrap.EquipmentLiftPlan.IndependentAnySet;
import net.solvolin.phantomequipment.bootstrap.EquipmentLiftPlan.ReadSource;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.BasicInterpreter;
import org.objectweb.asm.tree.analysis.BasicValue;
import org.objectweb.asm.tree.analysis.Frame;

/**
 * Scans every method of one class and returns the lift plans it finds, with at most one plan per
 * method. Each method gets the first shape that matches, so the order of the analyzers below
 * decides which plan wins. Every ordinal and producer index refers to the list built by
 * executable(), which holds only real instructions, so ordinals need not line up with positions
 * in method.instructions.
 */
final class EquipmentLiftAnalyzer {

    /**
     * Names the runtime helper that stands in for one ItemStack query, with its descriptor and the
     * number of operands the query takes besides the stack itself; only predicateRuntime builds
     * it.
     */
    private record PredicateRuntime(String method, String descriptor, int argumentCount) {}

    /**
     * Records where a getItemBySlot call gets its operands: the owner local (possibly loaded
     * through casts), the ordinal of that load, and the instruction that pushes the slot, which is
     * either an ALOAD or a static EquipmentSlot field.
     */
    private record EntitySlotProducer(int ownerLocal, int startOrdinal, AbstractInsnNode slotInstruction) {}

    /**
     * Descriptor of getItemBySlot; isEquipmentRead matches the same descriptor written out as a
     * literal.
     */
    static final String GET_ITEM_BY_SLOT = "(Lnet/minecraft/world/entity/EquipmentSlot;)Lnet/minecraft/world/item/ItemStack;";
    /**
     * GET_ARMOR and GET_INVENTORY_ITEM have the same int-to-ItemStack shape, so
     * equipmentReadSource tells the two reads apart by owner and method name, not by descriptor.
     */
    static final String GET_ARMOR = "(I)Lnet/minecraft/world/item/ItemStack;";
    static final String GET_INVENTORY_ITEM = "(I)Lnet/minecraft/world/item/ItemStack;";
    static final String GET_ARMOR_SLOTS = "()Ljava/lang/Iterable;";
    static final String NON_NULL_LIST = "Lnet/minecraft/core/NonNullList;";
    static final String ITEM_STACK = "net/minecraft/world/item/ItemStack";
    static final String INVENTORY = "net/minecraft/world/entity/player/Inventory";
    static final String EQUIPMENT_SLOT = "Lnet/minecraft/world/entity/EquipmentSlot;";
    /**
     * claimVisualRenderLayer is a static call on this owner. hasVisualReplayClaim looks for that
     * call so that analyze can skip the method.
     */
    static final String RUNTIME_OWNER = "net/solvolin/phantomequipment/compat/semantic/EquipmentLiftRuntime";
    /**
     * analyze skips any method whose name starts with this prefix, so bodies carrying it get no
     * plan.
     */
    static final String LIFTED_PREFIX = "phantomEquipment$semanticBody$";
    static final String VISUAL_REPLAY_INTERFACE = "net/solvolin/phantomequipment/client/render/PhantomArmorRenderLayerReplay";
    static final String VISUAL_REPLAY_MASK_METHOD = "phantomEquipment$semanticBody$visualReplayArmorMask";
    static final String VISUAL_REPLAY_CLAIM_METHOD = "claimVisualRenderLayer";
    static final String VISUAL_REPLAY_ACTION_METHOD = "markVisualRenderLayerAction";
    private static final String RENDER_LAYER = "net/minecraft/client/renderer/entity/layers/RenderLayer";
    private static final String POSE_STACK = "com/mojang/blaze3d/vertex/PoseStack";
    private static final String LIVING_EQUIPMENT_CHANGE_EVENT = "net/neoforged/neoforge/event/entity/living/LivingEquipmentChangeEvent";
    private static final String LIVING_ENTITY = "net/minecraft/world/entity/LivingEntity";
    private static final String ATTRIBUTE_INSTANCE = "net/minecraft/world/entity/ai/attributes/AttributeInstance";
    private static final String ATTRIBUTE_MODIFIER = "Lnet/minecraft/world/entity/ai/attributes/AttributeModifier;";
    /**
     * Typed render signature: pose stack, buffer source, packed light, the LivingEntity and six
     * floats. analyzeVisualGuardedRender only accepts a render method with exactly this
     * descriptor.
     */
    private static final String VISUAL_RENDER_DESCRIPTOR = "(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/world/entity/LivingEntity;FFFFFF)V";
    /**
     * Differs from the typed descriptor only in taking Entity. hasEntityRenderBridge requires a
     * public synthetic bridge with this descriptor that casts the entity and forwards to the typed
     * method.
     */
    private static final String VISUAL_RENDER_BRIDGE_DESCRIPTOR = "(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/world/entity/Entity;FFFFFF)V";
    /**
     * Leading parameters of every entity-slot helper descriptor: the owner as Object, the slot and
     * the stack. The helper's own operand types and return follow these.
     */
    private static final String RUNTIME_PREFIX = "(Ljava/lang/Object;Lnet/minecraft/world/entity/EquipmentSlot;Lnet/minecraft/world/item/ItemStack;";
    /**
     * Inventory counterpart of RUNTIME_PREFIX, with an int index in place of the slot.
     * predicateRuntime and analyzeIndependentAnySet spell the same two prefixes out inline.
     */
    private static final String INVENTORY_RUNTIME_PREFIX = "(Ljava/lang/Object;ILnet/minecraft/world/item/ItemStack;";

    private EquipmentLiftAnalyzer() {}

    /**
     * Returns an unmodifiable list with at most one plan per method. If the class has a stateful
     * armor cache, that single plan is the whole result and no method is examined.
     */
    static List<EquipmentLiftPlan> analyze(ClassNode owner) {
		EquipmentLiftPlan.StatefulArmorCache stateful = StatefulArmorCacheAnalyzer.analyze(owner);
		if (stateful != null) return List.of(stateful);
		List<EquipmentLiftPlan> plans = new ArrayList<>();
        for (MethodNode method : owner.methods) {
            // Constructors, static initialisers and methods with no code are skipped, because the
            // analyzers need a real instruction list and a constructor body is not treated as
            // liftable.
            if (method.name.startsWith(LIFTED_PREFIX) || method.name.equals("<init>")
                    || method.name.equals("<clinit>")
                    || (method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) continue;
            // Computed once per method and passed to every analyzer, so each ordinal any plan
            // stores indexes this same list.
            List<AbstractInsnNode> real = executable(method);
            // A method that already calls claimVisualRenderLayer gets no plan from any analyzer.
            if (hasVisualReplayClaim(real)) continue;
			// Tried first, and only matches a render method of a direct RenderLayer subclass, so
			// other methods fall straight through.
			EquipmentLiftPlan.VisualGuardedRender visualRender =
					analyzeVisualGuardedRender(owner, method, real);
			if (visualRender != null) { plans.add(visualRender); continue; }
			EquipmentLiftPlan.Fold fold = analyzeFold(method, real);
			if (fold != null) { plans.add(fold); continue; }
			EquipmentLiftPlan.Column column = analyzeColumn(method, real);
			if (column != null) { plans.add(column); continue; }
			EquipmentLiftPlan.SetFold setFold = analyzeSetFold(method, real);
			if (setFold != null) { plans.add(setFold); continue; }
			EquipmentLiftPlan.ArmorColumnIteration columnIteration =
					analyzeArmorColumnIteration(owner, method, real);
			if (columnIteration != null) { plans.add(columnIteration); continue; }
			EquipmentLiftPlan.ArmorIteration iteration =
					analyzeArmorIteration(owner, method, real);
			if (iteration != null) { plans.add(iteration); continue; }
			// Runs before analyzeGuardedAction, which accepts only void methods.
			EquipmentLiftPlan.ReturningGuardedAction returningGuard = ReturningGuardedActionAnalyzer.analyze(owner, method, real);
			if (returningGuard != null) { plans.add(returningGuard); continue; }
			EquipmentLiftPlan.GuardedAction guardedAction = analyzeGuardedAction(owner, method, real);
			if (guardedAction != null) { plans.add(guardedAction); continue; }
			// analyzeIndependentAnySet needs every equipment read in the method to become a
			// predicate. analyzeAny, at the end, accepts only a method with exactly one read.
			EquipmentLiftPlan.IndependentAnySet independent = analyzeIndependentAnySet(method, real);
			if (independent != null) { plans.add(independent); continue; }
			EquipmentLiftPlan.StackOperation stackOperation =
					analyzeStackOperation(owner, method, real);
			if (stackOperation != null) { plans.add(stackOperation); continue; }
			EquipmentLiftPlan.Discovery discovery =
					analyzeDiscovery(owner, method, real);
			if (discovery != null) { plans.add(discovery); continue; }
			// Last resort. analyzeAny yields zero or one plan, and an empty list leaves the method
			// without a plan.
			plans.addAll(analyzeAny(method, real));
		}
		return List.copyOf(plans);
	}

	private static EquipmentLiftPlan.VisualGuardedRender analyzeVisualGuardedRender(
			ClassNode owner, MethodNode method, List<AbstractInsnNode> real) {
		// Requires the typed render descriptor in a class whose direct superclass is RenderLayer;
		// an instance, non-synchronized, non-bridge method with no exception handlers; at least
		// ten real instructions; and a matching bridge method. Every later ordinal check relies on
		// this fixed prefix.
		if (!method.name.equals("render")
				|| !method.desc.equals(VISUAL_RENDER_DESCRIPTOR)
				|| !RENDER_LAYER.equals(owner.superName)
				|| (method.access & (Opcodes.ACC_STATIC | Opcodes.ACC_SYNCHRONIZED
				| Opcodes.ACC_BRIDGE)) != 0 || !method.tryCatchBlocks.isEmpty()
				|| real.size() < 10
				|| !hasEntityRenderBridge(owner, method)) return null;
		// The expected prefix is: 0 owner ALOAD, 1 armor slot field, 2 getItemBySlot, 3 ASTORE of
		// the stack, 4 ALOAD of the same local, 5 GETSTATIC of an object constant, 6 ItemStack
		// predicate taking that constant, 7 IFEQ or IFNE. Requiring startOrdinal 0 rules out casts
		// before the owner load.
		EntitySlotProducer producer = entitySlotProducer(real, 2);
		if (producer == null || producer.startOrdinal() != 0
				|| !(producer.slotInstruction() instanceof FieldInsnNode slotField)
				|| !isArmorSlotField(slotField)
				|| !(real.get(3) instanceof VarInsnNode stackStore)
				|| stackStore.getOpcode() != Opcodes.ASTORE
				|| !(real.get(4) instanceof VarInsnNode stackLoad)
				|| stackLoad.getOpcode() != Opcodes.ALOAD
				|| stackLoad.var != stackStore.var
				|| !(real.get(5) instanceof FieldInsnNode expected)
				|| expected.getOpcode() != Opcodes.GETSTATIC
				|| Type.getType(expected.desc).getSort() != Type.OBJECT
				|| !(real.get(6) instanceof MethodInsnNode predicate)
				|| !isSupportedVisualPredicate(predicate, expected)
				|| !(real.get(7) instanceof JumpInsnNode jump)
				|| (jump.getOpcode() != Opcodes.IFEQ
				&& jump.getOpcode() != Opcodes.IFNE)) return null;
		// Label targets are mapped to ordinals in the same real list, so the jump target compares
		// directly with the fixed prefix positions.
		Map<LabelNode, Integer> targets = instructionIndices(method);
		Integer target = targets.get(jump.label);
		if (target == null) return null;
		// Ordinal 8 follows the guard jump. For IFNE the target is the true arm and 8 the false
		// arm; IFEQ swaps them. Example: IFEQ to 30 gives true 8 and false 30, so ordinal 30 must
		// hold a bare RETURN.
		int fallthrough = 8;
		int trueSuccessor = jump.getOpcode() == Opcodes.IFNE
				? target : fallthrough;
		int falseSuccessor = jump.getOpcode() == Opcodes.IFEQ
				? target : fallthrough;
		// The false arm must be an immediate RETURN and the true arm must lie after the jump. The
		// true arm must also pass the tail walk, which reaches one balanced return without
		// revisiting the prefix.
		if (trueSuccessor == falseSuccessor || trueSuccessor <= 7
				|| trueSuccessor >= real.size() || falseSuccessor < 0
				|| falseSuccessor >= real.size()
				|| real.get(falseSuccessor).getOpcode() != Opcodes.RETURN
				|| !isDominatedRenderTail(real, targets, trueSuccessor, 7)) return null;
		// The slot mask has one bit at the armor index. Example: CHEST has index 2, so the mask is
		// 1 << 2 = 4.
		return new EquipmentLiftPlan.VisualGuardedRender(method.name, method.desc,
				fingerprint(method), producer.ownerLocal(), trueSuccessor,
				1 << armorSlotIndex(slotField.name));
	}

	/**
	 * Accepts an instance call on ItemStack that predicateRuntime maps to a one-operand helper,
	 * meaning one of the is overloads for Holder, Item or TagKey. The parameter descriptor must
	 * equal the constant's declared descriptor exactly, so a constant typed as a subclass of the
	 * parameter does not match.
	 */
	private static boolean isSupportedVisualPredicate(MethodInsnNode predicate,
			FieldInsnNode expected) {
		if (!predicate.owner.equals(ITEM_STACK) || !isInstanceCall(predicate)) return false;
		PredicateRuntime runtime = predicateRuntime(predicate, EquipmentLiftPlan.ReadSource.ENTITY_SLOT);
		if (runtime == null || runtime.argumentCount() != 1) return false;
		Type[] arguments = Type.getArgumentTypes(predicate.desc);
		return arguments.length == 1 && arguments[0].getDescriptor().equals(expected.desc);
	}

	/**
	 * Searches the class for a public synthetic bridge render whose 14 real instructions load
	 * this, the pose stack, the buffer and the light, load the entity and cast it to LivingEntity,
	 * load the six floats, then INVOKEVIRTUAL the typed render on this same class and RETURN. Any
	 * other bridge body is ignored.
	 */
	private static boolean hasEntityRenderBridge(ClassNode owner, MethodNode typedRender) {
		for (MethodNode method : owner.methods) {
			if (!method.name.equals("render")
					|| !method.desc.equals(VISUAL_RENDER_BRIDGE_DESCRIPTOR)
					|| (method.access & (Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC
					| Opcodes.ACC_BRIDGE)) != (Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC
					| Opcodes.ACC_BRIDGE)
					|| (method.access & (Opcodes.ACC_STATIC | Opcodes.ACC_SYNCHRONIZED)) != 0
					|| !method.tryCatchBlocks.isEmpty()) continue;
			List<AbstractInsnNode> real = executable(method);
			if (real.size() != 14 || !isLocalLoad(real.get(0), Opcodes.ALOAD, 0)
					|| !isLocalLoad(real.get(1), Opcodes.ALOAD, 1)
					|| !isLocalLoad(real.get(2), Opcodes.ALOAD, 2)
					|| !isLocalLoad(real.get(3), Opcodes.ILOAD, 3)
					|| !isLocalLoad(real.get(4), Opcodes.ALOAD, 4)
					|| !(real.get(5) instanceof TypeInsnNode cast)
					|| cast.getOpcode() != Opcodes.CHECKCAST
					|| !cast.desc.equals(LIVING_ENTITY)) continue;
			boolean canonicalFloats = true;
			// The floats sit in locals 5 to 10 because this, three references and the int light
			// take locals 0 to 4 and the entity sits in local 4.
			for (int index = 0; index < 6; index++) {
				canonicalFloats &= isLocalLoad(real.get(6 + index), Opcodes.FLOAD, 5 + index);
			}
			if (canonicalFloats && real.get(12) instanceof MethodInsnNode call
					&& call.getOpcode() == Opcodes.INVOKEVIRTUAL && !call.itf
					&& call.owner.equals(owner.name) && call.name.equals(typedRender.name)
					&& call.desc.equals(typedRender.desc)
					&& real.get(13).getOpcode() == Opcodes.RETURN) return true;
		}
		return false;
	}

	private static boolean isLocalLoad(AbstractInsnNode instruction, int opcode, int local) {
		return instruction instanceof VarInsnNode load
				&& load.getOpcode() == opcode && load.var == local;
	}

	// Walks forward from the guarded action and checks that it reaches a single
	// return with balanced pushPose/popPose calls and no other exits.
	private static boolean isDominatedRenderTail(List<AbstractInsnNode> real,
			Map<LabelNode, Integer> targets, int actionStart, int guardJump) {
		// Breadth-first walk over ordinals from the action start. Each ordinal records the
		// pushPose depth it is reached with, starting at depth 0.
		ArrayDeque<Integer> pending = new ArrayDeque<>();
		Set<Integer> visited = new HashSet<>();
		Map<Integer, Integer> poseDepths = new HashMap<>();
		pending.add(actionStart);
		poseDepths.put(actionStart, 0);
		boolean publishedTail = false;
		int returnOrdinal = -1;
		while (!pending.isEmpty()) {
			int ordinal = pending.removeFirst();
			// A path that runs off either end of the instruction list rejects the tail.
			if (ordinal < 0 || ordinal >= real.size()) return false;
			if (!visited.add(ordinal)) continue;
			// Reaching the guard prefix again would mean a path back into the guard, which the
			// plan cannot keep.
			if (ordinal <= guardJump) return false;
			AbstractInsnNode instruction = real.get(ordinal);
			int opcode = instruction.getOpcode();
			int poseDepth = poseDepths.get(ordinal);
			// Every RETURN must be reached at depth 0, and all paths must end at the same RETURN
			// ordinal. A second distinct RETURN rejects the tail.
			if (opcode == Opcodes.RETURN) {
				if (poseDepth != 0) return false;
				if (returnOrdinal >= 0 && returnOrdinal != ordinal) return false;
				returnOrdinal = ordinal;
				continue;
			}
			// Value returns, throws, subroutines, monitors and switches all reject the tail, so
			// the walk only has to follow jumps and fallthrough.
			if ((opcode >= Opcodes.IRETURN && opcode < Opcodes.RETURN)
					|| opcode == Opcodes.ATHROW || opcode == Opcodes.JSR
					|| opcode == Opcodes.RET || opcode == Opcodes.MONITORENTER
					|| opcode == Opcodes.MONITOREXIT
					|| instruction instanceof TableSwitchInsnNode
					|| instruction instanceof LookupSwitchInsnNode) return false;
			int poseDelta = renderPoseDepthDelta(real, ordinal);
			// MIN_VALUE means a pose call whose receiver was not loaded from local 1. A negative
			// depth means a popPose with no matching push on that path.
			if (poseDelta == Integer.MIN_VALUE || poseDepth + poseDelta < 0) return false;
			int successorPoseDepth = poseDepth + poseDelta;
			// Set once any non-return instruction is walked, so an action that is only a RETURN is
			// rejected at the end.
			publishedTail = true;
			// A GOTO continues only at its target, while a conditional jump also continues at the
			// next ordinal. Each successor carries the depth after this instruction.
			if (instruction instanceof JumpInsnNode jump) {
				Integer target = targets.get(jump.label);
				if (target == null
						|| !addForwardRenderSuccessor(pending, ordinal, target, actionStart,
						real.size(), successorPoseDepth, poseDepths)) return false;
				if (opcode != Opcodes.GOTO && !addForwardRenderSuccessor(pending, ordinal,
						ordinal + 1, actionStart, real.size(),
						successorPoseDepth, poseDepths)) return false;
				continue;
			}
			if (!addForwardRenderSuccessor(pending, ordinal, ordinal + 1, actionStart,
					real.size(), successorPoseDepth, poseDepths)) return false;
		}
		return publishedTail && returnOrdinal >= 0;
	}

	/**
	 * Allows only forward edges that stay inside the tail, which rules out loops. Every path into
	 * one ordinal must arrive with the same pose depth. Example: if one branch arm calls pushPose
	 * and the other does not, their join is reached at depths 1 and 0, and the tail is rejected.
	 */
	private static boolean addForwardRenderSuccessor(ArrayDeque<Integer> pending,
			int ordinal, int successor, int actionStart, int size, int poseDepth,
			Map<Integer, Integer> poseDepths) {
		if (successor < actionStart || successor >= size || successor <= ordinal) return false;
		Integer previousDepth = poseDepths.putIfAbsent(successor, poseDepth);
		if (previousDepth != null && previousDepth != poseDepth) return false;
		pending.add(successor);
		return true;
	}

	/**
	 * Returns +1 for pushPose and -1 for popPose on PoseStack, and 0 for any other instruction. It
	 * returns MIN_VALUE when the pose call is not immediately preceded by ALOAD 1, the local that
	 * holds the PoseStack parameter of the instance render method.
	 */
	private static int renderPoseDepthDelta(List<AbstractInsnNode> real, int ordinal) {
		AbstractInsnNode instruction = real.get(ordinal);
		if (!(instruction instanceof MethodInsnNode call)
				|| !call.owner.equals(POSE_STACK) || !call.desc.equals("()V")
				|| (!call.name.equals("pushPose") && !call.name.equals("popPose"))) return 0;
		if (ordinal == 0 || !isLocalLoad(real.get(ordinal - 1), Opcodes.ALOAD, 1)) {
			return Integer.MIN_VALUE;
		}
		return call.name.equals("pushPose") ? 1 : -1;
	}

	private static boolean hasVisualReplayClaim(List<AbstractInsnNode> real) {
		for (AbstractInsnNode instruction : real) {
			if (instruction instanceof MethodInsnNode call
					&& call.getOpcode() == Opcodes.INVOKESTATIC
					&& call.owner.equals(RUNTIME_OWNER)
					&& call.name.equals(VISUAL_REPLAY_CLAIM_METHOD)) return true;
		}
		return false;
	}

	/**
	 * Hashes the name, the descriptor, the access flags and, for each real instruction, its opcode
	 * and operands. Each string is followed by a zero byte so that adjacent values cannot run
	 * together. The result is 64 lowercase hex digits. Jump targets are hashed by their label's
	 * position among all nodes, including labels, line numbers and frames. Switch instructions
	 * contribute only their keys or bounds.
	 */
	static String fingerprint(MethodNode method) {
        MessageDigest digest;
        // Every Java platform must provide SHA-256, so this exception is turned into an
        // IllegalStateException rather than handled.
        try { digest = MessageDigest.getInstance("SHA-256"); } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
        update(digest, method.name);
        update(digest, method.desc);
        update(digest, Integer.toString(method.access));
        Map<LabelNode, Integer> labels = labelIndices(method);
        for (AbstractInsnNode instruction : method.instructions) {
            if (instruction.getOpcode() < 0) continue;
            update(digest, Integer.toString(instruction.getOpcode()));
            if (instruction instanceof MethodInsnNode methodInsn) {
                update(digest, methodInsn.owner); update(digest, methodInsn.name);
                update(digest, methodInsn.desc); update(digest, Boolean.toString(methodInsn.itf));
            } else if (instruction instanceof FieldInsnNode field) {
                update(digest, field.owner); update(digest, field.name); update(digest, field.desc);
            } else if (instruction instanceof VarInsnNode variable) {
                update(digest, Integer.toString(variable.var));
            } else if (instruction instanceof TypeInsnNode type) {
                update(digest, type.desc);
            } else if (instruction instanceof LdcInsnNode constant) {
                update(digest, String.valueOf(constant.cst));
            } else if (instruction instanceof IntInsnNode operand) {
                update(digest, Integer.toString(operand.operand));
            } else if (instruction instanceof IincInsnNode increment) {
                update(digest, increment.var + ":" + increment.incr);
            } else if (instruction instanceof JumpInsnNode jump) {
                update(digest, Integer.toString(labels.getOrDefault(jump.label, -1)));
            } else if (instruction instanceof TableSwitchInsnNode table) {
                update(digest, table.min + ":" + table.max);
            } else if (instruction instanceof LookupSwitchInsnNode lookup) {
                update(digest, lookup.keys.toString());
            } else if (instruction instanceof MultiANewArrayInsnNode array) {
                update(digest, array.desc + ":" + array.dims);
            } else if (instruction instanceof InvokeDynamicInsnNode dynamic) {
                update(digest, dynamic.name); update(digest, dynamic.desc);
                update(digest, dynamic.bsm.toString());
            }
        }
        return hex(digest.digest());
    }

    /**
     * Runs ASM's Analyzer with BasicInterpreter over every concrete method. It returns false on
     * the first method that throws AnalyzerException or a RuntimeException. BasicInterpreter
     * checks only value kinds and stack shape, not reference types.
     */
    static boolean isStructurallyValid(ClassNode owner) {
        for (MethodNode method : owner.methods) {
            if ((method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) continue;
            try { new Analyzer<>(new BasicInterpreter()).analyze(owner.name, method); }
            catch (AnalyzerException | RuntimeException exception) { return false; }
        }
        return true;
    }

    private static List<EquipmentLiftPlan> analyzeAny(MethodNode method, List<AbstractInsnNode> real) {
        // Counts every equipment read and keeps the last one as the producer. The count must be
        // exactly one for a plan.
        int equipmentReads = 0;
        int producer = -1;
        EquipmentLiftPlan.ReadSource source = null;
        for (int index = 0; index < real.size(); index++) {
            EquipmentLiftPlan.ReadSource candidate = equipmentReadSource(real, index);
            if (candidate != null) {
                equipmentReads++; producer = index; source = candidate;
            }
        }
        // Inventory.getItem reads are never lifted here. The receiver and slot or index must come
        // straight from locals, casts, fields or constants as isDirectReadProducer defines.
        if (equipmentReads != 1 || source == null || source == EquipmentLiftPlan.ReadSource.INVENTORY_GET_ITEM
                || !isDirectReadProducer(real, producer, source)) return List.of();
        EquipmentLiftPlan.Any plan = directPredicatePlan(method, real, producer, source);
        return plan == null ? List.of() : List.of(plan);
    }

    private static EquipmentLiftPlan.Any directPredicatePlan(
            MethodNode method, List<AbstractInsnNode> real, int producer,
            EquipmentLiftPlan.ReadSource source) {
        // Scans at most six instructions after the read, so a predicate further away gives no
        // plan. Example: read, GETSTATIC of an Item, is(Item) gives depth 1 and an anyIsItem plan;
        // read followed by isEmpty gives depth 0 and isSlotEmpty.
        int limit = Math.min(real.size(), producer + 7);
        int relativeDepth = 0;
        for (int index = producer + 1; index < limit; index++) {
            AbstractInsnNode instruction = real.get(index);
            if (instruction instanceof MethodInsnNode terminal
                    && terminal.owner.equals(ITEM_STACK)) {
                PredicateRuntime runtime = predicateRuntime(terminal, source);
                // The first ItemStack call ends the scan. If it is unsupported, or the operands
                // pushed since the read do not match its parameter count, the result is null
                // rather than a search further on.
                if (runtime == null || relativeDepth != runtime.argumentCount()) return null;
                return new EquipmentLiftPlan.Any(method.name, method.desc,
                        fingerprint(method), source, producer, index, runtime.method(),
                        runtime.descriptor());
            }
            // expectedArgumentDepth returns -1 for anything other than an allowed operand push, so
            // any unrelated instruction between read and predicate stops the match.
            int newDepth = expectedArgumentDepth(instruction, relativeDepth);
            if (newDepth < 0) return null;
            relativeDepth = newDepth;
        }
        return null;
    }

    /**
     * One atom of a guard chain: the ordinals where its code starts, where the read is, where its
     * terminal is and where its jump is; its owner and armor slot; its true and false successor
     * ordinals; and the locals it uses as private temporaries. instanceType is set for instanceof
     * atoms and itemIdentity for reference comparisons. getItemOrdinal and accessorOrdinal are -1
     * when those calls are absent.
     */
    private record GuardPredicate(
            EquipmentLiftPlan.ReadSource source,
            int startOrdinal,
            int readOrdinal,
            int terminalOrdinal,
            int jumpOrdinal,
            int ownerLocal,
            int armorSlotIndex,
            int trueSuccessor,
            int falseSuccessor,
            EquipmentLiftPlan.EquipmentOwnerAccessor equipmentOwnerAccessor,
            int accessorOrdinal,
            String instanceType,
            boolean itemIdentity,
            int getItemOrdinal,
            Set<Integer> derivedLocals
    ) {
        /**
         * Stores an unmodifiable copy, so later changes to the caller's set cannot alter the
         * record or the equality check in guardedAction.
         */
        private GuardPredicate {
            derivedLocals = Set.copyOf(derivedLocals);
        }
    }

    /**
     * Counts the one-slot operand pushes allowed before a predicate: reference loads, static
     * fields of size one, and constants other than long and double, which take two stack slots. A
     * CHECKCAST keeps the depth, and a no-argument get() or value() call returning an object
     * replaces the top operand. Only ALOAD counts among local loads.
     */
    private static int expectedArgumentDepth(AbstractInsnNode instruction, int depth) {
        int opcode = instruction.getOpcode();
        if (instruction instanceof VarInsnNode variable
                && opcode == Opcodes.ALOAD) {
            return depth + 1;
        } else if (instruction instanceof FieldInsnNode field
                && opcode == Opcodes.GETSTATIC
                && Type.getType(field.desc).getSize() == 1) {
            return depth + 1;
        } else if (instruction instanceof LdcInsnNode constant
                && !(constant.cst instanceof Long)
                && !(constant.cst instanceof Double)) {
            return depth + 1;
        } else if (instruction instanceof TypeInsnNode
                && opcode == Opcodes.CHECKCAST) {
            return depth;
        } else if (instruction instanceof MethodInsnNode method
                && depth >= 1
                && Type.getArgumentTypes(method.desc).length == 0
                && Type.getReturnType(method.desc).getSort() == Type.OBJECT
                && (method.name.equals("get") || method.name.equals("value"))
                && !method.owner.equals(ITEM_STACK)) {
            return depth;
        }
        return -1;
    }

    private static PredicateRuntime predicateRuntime(
            MethodInsnNode terminal, EquipmentLiftPlan.ReadSource source) {
        // Inventory sources get the int-index prefix and entity sources the slot prefix, matching
        // INVENTORY_RUNTIME_PREFIX and RUNTIME_PREFIX.
        String prefix = source.isInventory()
                ? "(Ljava/lang/Object;ILnet/minecraft/world/item/ItemStack;"
                : "(Ljava/lang/Object;Lnet/minecraft/world/entity/EquipmentSlot;"
                        + "Lnet/minecraft/world/item/ItemStack;";
        // isEmpty takes no operand beyond the stack, hence a count of 0. Any name other than
        // isEmpty or is yields null.
        if (terminal.name.equals("isEmpty") && terminal.desc.equals("()Z")) {
            return new PredicateRuntime(
                    source.isInventory() ? "isInventoryArmorSlotEmpty" : "isSlotEmpty",
                    prefix + ")Z", 0);
        }
        if (!terminal.name.equals("is")) return null;
        // Example: an entity source calling is(TagKey) maps to anyIsTag with the slot prefix
        // followed by TagKey and returning Z. The same call on an inventory source maps to
        // anyInventoryIsTag.
        return switch (terminal.desc) {
            case "(Lnet/minecraft/core/Holder;)Z" ->
                    new PredicateRuntime(
                            source.isInventory() ? "anyInventoryIsHolder" : "anyIsHolder",
                            prefix + "Lnet/minecraft/core/Holder;)Z", 1);
            case "(Lnet/minecraft/world/item/Item;)Z" ->
                    new PredicateRuntime(
                            source.isInventory() ? "anyInventoryIsItem" : "anyIsItem",
                            prefix + "Lnet/minecraft/world/item/Item;)Z", 1);
            case "(Lnet/minecraft/tags/TagKey;)Z" ->
                    new PredicateRuntime(
                            source.isInventory() ? "anyInventoryIsTag" : "anyIsTag",
                            prefix + "Lnet/minecraft/tags/TagKey;)Z", 1);
            default -> null;
        };
    }

    /**
     * Collects every entity-slot guard predicate in the method, keyed by the ordinal where its
     * code starts. For each one it tries an OR chain and an AND chain beginning there and keeps
     * the most complete plan. Only void methods without exception handlers qualify.
     */
    private static EquipmentLiftPlan.GuardedAction analyzeGuardedAction(
            ClassNode owner, MethodNode method, List<AbstractInsnNode> real) {
        if (!Type.getReturnType(method.desc).equals(Type.VOID_TYPE)
                || !method.tryCatchBlocks.isEmpty()) {
            return null;
        }
        Map<LabelNode, Integer> targets = instructionIndices(method);
        Map<Integer, GuardPredicate> byStart = new LinkedHashMap<>();
        for (int read = 0; read < real.size(); read++) {
            GuardPredicate predicate = guardPredicate(method, real, targets, read);
            if (predicate != null) {
                // A later predicate with the same start replaces an earlier one. LinkedHashMap
                // keeps scan order for the loop below, which matters because ties keep the plan
                // found first.
                byStart.put(predicate.startOrdinal(), predicate);
            }
        }

        EquipmentLiftPlan.GuardedAction best = null;
        for (GuardPredicate first : byStart.values()) {
            EquipmentLiftPlan.GuardedAction disjunction = guardedAction(
                    owner, method, real, targets, byStart, first,
                    EquipmentLiftPlan.GuardForm.POSITIVE_OR);
            EquipmentLiftPlan.GuardedAction conjunction = guardedAction(
                    owner, method, real, targets, byStart, first,
                    EquipmentLiftPlan.GuardForm.POSITIVE_AND);
            best = moreCompleteGuardedAction(best, moreCompleteGuardedAction(
                    disjunction, conjunction));
        }
        return best;
    }

    /**
     * Prefers more atoms, then the earlier region start, then the wider span from region start to
     * merge; a full tie keeps the first argument. Example: two plans with 2 atoms starting at 4
     * and merging at 20 and 15 have spans 16 and 11, so the first is kept.
     */
    private static EquipmentLiftPlan.GuardedAction moreCompleteGuardedAction(
            EquipmentLiftPlan.GuardedAction first,
            EquipmentLiftPlan.GuardedAction second) {
        if (first == null) return second;
        if (second == null) return first;
        if (first.atoms().size() != second.atoms().size()) {
            return first.atoms().size() > second.atoms().size() ? first : second;
        }
        if (first.regionStartOrdinal() != second.regionStartOrdinal()) {
            return first.regionStartOrdinal() < second.regionStartOrdinal()
                    ? first : second;
        }
        int firstSpan = first.mergeOrdinal() - first.regionStartOrdinal();
        int secondSpan = second.mergeOrdinal() - second.regionStartOrdinal();
        return firstSpan >= secondSpan ? first : second;
    }

    /**
     * Follows a chain of atoms from first. In POSITIVE_OR each atom's false successor is where the
     * chain continues and every true successor must be one shared ordinal; POSITIVE_AND swaps the
     * roles. The chain ends when no atom starts at the continuing ordinal.
     */
    private static EquipmentLiftPlan.GuardedAction guardedAction(
            ClassNode owner, MethodNode method, List<AbstractInsnNode> real,
            Map<LabelNode, Integer> targets, Map<Integer, GuardPredicate> byStart,
            GuardPredicate first, EquipmentLiftPlan.GuardForm form) {
        List<GuardPredicate> predicates = new ArrayList<>();
        int common = -1;
        // Follow the chain of predicates on the same owner that all share one outcome block.
        for (GuardPredicate current = first;;) {
            // Every atom after the first must read from the same source and the same owner local,
            // through the same owner accessor or none, so that the chain tests one owner's
            // equipment.
            if (!predicates.isEmpty() && (
                    current.source() != first.source()
                            || current.ownerLocal() != first.ownerLocal()
                            || !Objects.equals(current.equipmentOwnerAccessor(),
                            first.equipmentOwnerAccessor()))) {
                return null;
            }
            predicates.add(current);
            int trueSuccessor = current.trueSuccessor();
            int falseSuccessor = current.falseSuccessor();
            int continuing = form == EquipmentLiftPlan.GuardForm.POSITIVE_OR
                    ? falseSuccessor : trueSuccessor;
            int shared = form == EquipmentLiftPlan.GuardForm.POSITIVE_OR
                    ? trueSuccessor : falseSuccessor;
            // The first atom fixes the shared ordinal, and each later atom must jump to the same
            // place.
            if (common < 0) common = shared;
            else if (common != shared) return null;
            GuardPredicate next = byStart.get(continuing);
            if (next == null) {
                // OR example: atom A at 4-7 jumps to 14 when true and falls through to 8; atom B
                // at 8-13 jumps to 30 when false and falls through to 14. The action starts at 14
                // and merges at 30. For AND, the final continuation is the action start and the
                // shared false target is the merge.
                int actionStart = form == EquipmentLiftPlan.GuardForm.POSITIVE_OR
                        ? common : continuing;
                int merge = form == EquipmentLiftPlan.GuardForm.POSITIVE_OR
                        ? continuing : common;
                // The action must begin after the last atom's jump and end no later than
                // real.size(), which instructionIndices gives to a label after the last
                // instruction.
                if (predicates.isEmpty()
                        || actionStart <= predicates.getLast().jumpOrdinal()
                        || merge <= actionStart || merge > real.size()) {
                    return null;
                }

                // One bit per atom's armor index. Example: HEAD (3) and FEET (0) give 8 | 1 = 9.
                // Two atoms on the same slot set the same bit.
                int slotMask = 0;
                for (GuardPredicate predicate : predicates)
                    slotMask |= 1 << predicate.armorSlotIndex();
                int regionStart = first.startOrdinal();
                // Temporaries the atoms store (the stack or item locals) are excluded from
                // captures and must be dead after the merge.
                Set<Integer> internalLocals = new HashSet<>();
                for (GuardPredicate predicate : predicates)
                    internalLocals.addAll(predicate.derivedLocals());
                // Checks entries, control flow, side effects before the action, temporaries, and
                // locals the action writes before anything is built.
                if (!safeGuardRegion(owner, method, real, targets, predicates,
                        internalLocals, regionStart, actionStart, merge)) {
                    return null;
                }
                // Captures are the locals read in the whole region that already hold a value at
                // its start. A null result means a type conflict or a non-empty stack there.
                List<EquipmentLiftPlan.Capture> captures = sliceCaptures(owner, method, real,
                        regionStart, merge, internalLocals);
                if (captures == null) return null;
                List<EquipmentLiftPlan.GuardAtom> atoms = predicates.stream()
                        .map(predicate -> new EquipmentLiftPlan.GuardAtom(
                                predicate.source(), predicate.startOrdinal(),
                                predicate.readOrdinal(), predicate.terminalOrdinal(),
                                predicate.jumpOrdinal(), predicate.armorSlotIndex()))
                        .toList();
                return new EquipmentLiftPlan.GuardedAction(
                        method.name, method.desc, fingerprint(method),
                        first.source(), first.ownerLocal(),
                        first.equipmentOwnerAccessor(), regionStart, actionStart,
                        merge, slotMask, form, atoms,
                        isResetThenRebuildSyntheticEquipmentSettlement(
                                method, real, first.ownerLocal(),
                                first.equipmentOwnerAccessor(), regionStart,
                                actionStart, merge),
                        captures);
            }
            // An atom that leads back to one already taken would make the walk loop, so the chain
            // is rejected instead.
            if (predicates.contains(next)) return null;
            current = next;
        }
    }

    private static boolean isResetThenRebuildSyntheticEquipmentSettlement(
            MethodNode method, List<AbstractInsnNode> real, int equipmentOwnerLocal,
            EquipmentLiftPlan.EquipmentOwnerAccessor ownerAccessor,
            int regionStart, int actionStart, int merge) {
        // Matches a remove/add pair of the same modifier around the guarded action.
        // It does not prove that the add cancels the remove.
        int eventLocal = exactEquipmentChangeEventLocal(method);
        // Requires a single LivingEquipmentChangeEvent parameter used only through getEntity and
        // getSlot, a region that starts at ordinal 3 or later, and at least three instructions
        // between action start and merge, because the add must fit inside the action.
        if (eventLocal < 0
                || !eventOnlySuppliesEntityAndSlot(
                        method, real, eventLocal, equipmentOwnerLocal,
                        ownerAccessor)
                || regionStart < 3
                || actionStart < regionStart
                || merge < actionStart + 3) return false;
        // Expected layout: ALOAD attribute, GETSTATIC modifier and removeModifier as the three
        // instructions just before the region; ALOAD, GETSTATIC and addTransientModifier as the
        // last three before the merge.
        VarInsnNode removedReceiver = referenceLoad(real.get(regionStart - 3));
        FieldInsnNode removedModifier =
                staticModifierField(real.get(regionStart - 2));
        MethodInsnNode remove = attributeModifierCall(
                real.get(regionStart - 1), "removeModifier");
        int addStart = merge - 3;
        VarInsnNode addedReceiver = referenceLoad(real.get(addStart));
        FieldInsnNode addedModifier = staticModifierField(real.get(addStart + 1));
        MethodInsnNode add = attributeModifierCall(
                real.get(addStart + 2), "addTransientModifier");
        // Both calls must use the same attribute local and the same modifier field. The action
        // before the add may only read and branch forward. The attribute local must have been set
        // once from owner.getAttribute before the remove.
        if (removedReceiver == null || removedModifier == null || remove == null
                || addedReceiver == null || addedModifier == null || add == null
                || removedReceiver.var != addedReceiver.var
                || !sameField(removedModifier, addedModifier)
                || !isSideEffectFreeActionGuard(method, real, actionStart,
                addStart, merge)
                || !attributeInstanceBelongsToEquipmentOwner(
                real, equipmentOwnerLocal, removedReceiver.var, regionStart - 3)) {
            return false;
        }
        // No jump or switch case outside the range may target any ordinal inside it, its first
        // ordinal included, so the remove always runs before the action.
        Map<LabelNode, Integer> targets = instructionIndices(method);
        for (int ordinal = 0; ordinal < real.size(); ordinal++) {
            AbstractInsnNode instruction = real.get(ordinal);
            int sourceOrdinal = ordinal;
            if (instruction instanceof JumpInsnNode jump
                    && entersRangeFromOutside(
                    targets.get(jump.label), sourceOrdinal, regionStart, merge)) {
                return false;
            }
            if (instruction instanceof LookupSwitchInsnNode lookup
                    && (entersRangeFromOutside(targets.get(lookup.dflt), ordinal,
                    regionStart, merge)
                    || lookup.labels.stream().anyMatch(label -> entersRangeFromOutside(
                    targets.get(label), sourceOrdinal, regionStart, merge)))) {
                return false;
            }
            if (instruction instanceof TableSwitchInsnNode table
                    && (entersRangeFromOutside(targets.get(table.dflt), ordinal,
                    regionStart, merge)
                    || table.labels.stream().anyMatch(label -> entersRangeFromOutside(
                    targets.get(label), sourceOrdinal, regionStart, merge)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the target lies in [start, end) and the source does not. A null target (a label
     * instructionIndices does not know) counts as not entering.
     */
    private static boolean entersRangeFromOutside(
            Integer target, int source, int start, int end) {
        return target != null && target >= start && target < end
                && (source < start || source >= end);
    }

    /**
     * Between start and addStart, allows only reference loads, static field reads, casts, pure
     * ItemStack queries and forward jumps that land between start and merge. Any other
     * instruction, including int constants and primitive loads, rejects the action guard.
     */
    private static boolean isSideEffectFreeActionGuard(
            MethodNode method, List<AbstractInsnNode> real,
            int start, int addStart, int merge) {
        Map<LabelNode, Integer> targets = instructionIndices(method);
        for (int ordinal = start; ordinal < addStart; ordinal++) {
            AbstractInsnNode instruction = real.get(ordinal);
            if ((instruction instanceof VarInsnNode variable
                    && variable.getOpcode() == Opcodes.ALOAD)
                    || (instruction instanceof FieldInsnNode field
                    && field.getOpcode() == Opcodes.GETSTATIC)
                    || (instruction instanceof TypeInsnNode cast
                    && cast.getOpcode() == Opcodes.CHECKCAST)
                    || (instruction instanceof MethodInsnNode call
                    && isPureItemStackGuardCall(call))) {
                continue;
            }
            if (!(instruction instanceof JumpInsnNode jump)) return false;
            Integer target = targets.get(jump.label);
            if (target == null || target <= ordinal
                    || target < start || target > merge) return false;
        }
        return true;
    }

    /**
     * Allows isEmpty, getItem, and the TagKey, Item and Holder overloads of is, all as
     * INVOKEVIRTUAL on ItemStack.
     */
    private static boolean isPureItemStackGuardCall(MethodInsnNode call) {
        if (call.getOpcode() != Opcodes.INVOKEVIRTUAL
                || !call.owner.equals(ITEM_STACK)) return false;
        return (call.name.equals("isEmpty") && call.desc.equals("()Z"))
                || (call.name.equals("getItem")
                && call.desc.equals("()Lnet/minecraft/world/item/Item;"))
                || (call.name.equals("is")
                && (call.desc.equals("(Lnet/minecraft/tags/TagKey;)Z")
                || call.desc.equals("(Lnet/minecraft/world/item/Item;)Z")
                || call.desc.equals("(Lnet/minecraft/core/Holder;)Z")));
    }

    /**
     * Returns the local of the only LivingEquipmentChangeEvent parameter, or -1 when there is none
     * or more than one. Locals start at 1 for instance methods and advance two for long or double.
     * Example: a static method taking (J, event) has the event in local 2.
     */
    private static int exactEquipmentChangeEventLocal(MethodNode method) {
        Type[] arguments = Type.getArgumentTypes(method.desc);
        int local = (method.access & Opcodes.ACC_STATIC) == 0 ? 1 : 0;
        int matched = -1;
        for (Type argument : arguments) {
            if (argument.getSort() == Type.OBJECT
                    && argument.getInternalName().equals(
                    "net/neoforged/neoforge/event/entity/living/LivingEquipmentChangeEvent")) {
                if (matched >= 0) return -1;
                matched = local;
            }
            local += argument.getSize();
        }
        return matched;
    }

    /**
     * Every use of the event local must be an ALOAD immediately followed by INVOKEVIRTUAL
     * getEntity or getSlot on the event class. Any store, IINC or other call on it rejects. Both
     * getters must appear. The owner must come from the event: either the guard's owner accessor
     * is the event's own getEntity, or getEntity's result, optionally cast, is stored into the
     * owner local.
     */
    private static boolean eventOnlySuppliesEntityAndSlot(
            MethodNode method, List<AbstractInsnNode> real, int eventLocal,
            int equipmentOwnerLocal,
            EquipmentLiftPlan.EquipmentOwnerAccessor ownerAccessor) {
        boolean entityRead = false;
        boolean slotRead = false;
        boolean ownerDerived = ownerAccessor != null
                && equipmentOwnerLocal == eventLocal
                && ownerAccessor.opcode() == Opcodes.INVOKEVIRTUAL
                && ownerAccessor.owner().equals(
                "net/neoforged/neoforge/event/entity/living/LivingEquipmentChangeEvent")
                && ownerAccessor.name().equals("getEntity")
                && ownerAccessor.descriptor().equals(
                "()Lnet/minecraft/world/entity/LivingEntity;");
        int ownerStores = 0;
        for (int ordinal = 0; ordinal < real.size(); ordinal++) {
            AbstractInsnNode instruction = real.get(ordinal);
            if (instruction instanceof IincInsnNode increment
                    && increment.var == eventLocal) return false;
            if (!(instruction instanceof VarInsnNode variable)
                    || variable.var != eventLocal) {
                if (instruction instanceof VarInsnNode store
                        && store.var == equipmentOwnerLocal
                        && store.getOpcode() == Opcodes.ASTORE) ownerStores++;
                continue;
            }
            if (variable.getOpcode() != Opcodes.ALOAD
                    || ordinal + 1 >= real.size()
                    || !(real.get(ordinal + 1) instanceof MethodInsnNode call)
                    || call.getOpcode() != Opcodes.INVOKEVIRTUAL
                    || !call.owner.equals(
                    "net/neoforged/neoforge/event/entity/living/LivingEquipmentChangeEvent")) {
                return false;
            }
            if (call.name.equals("getEntity")
                    && call.desc.equals("()Lnet/minecraft/world/entity/LivingEntity;")) {
                entityRead = true;
                int storeOrdinal = ordinal + 2;
                if (storeOrdinal < real.size()
                        && real.get(storeOrdinal) instanceof TypeInsnNode cast
                        && cast.getOpcode() == Opcodes.CHECKCAST) storeOrdinal++;
                if (storeOrdinal < real.size()
                        && real.get(storeOrdinal) instanceof VarInsnNode store
                        && store.getOpcode() == Opcodes.ASTORE
                        && store.var == equipmentOwnerLocal) ownerDerived = true;
            } else if (call.name.equals("getSlot")
                    && call.desc.equals(
                    "()Lnet/minecraft/world/entity/EquipmentSlot;")) {
                slotRead = true;
            } else return false;
        }
        // Without an owner accessor, the owner local must be stored exactly once, so the getEntity
        // store is its only value.
        return entityRead && slotRead && ownerDerived
                && (ownerAccessor != null || ownerStores == 1);
    }

    /**
     * Before the given ordinal, the attribute local must be stored exactly once, and that store
     * must be preceded by ALOAD owner, GETSTATIC attribute holder and
     * LivingEntity.getAttribute(Holder).
     */
    private static boolean attributeInstanceBelongsToEquipmentOwner(
            List<AbstractInsnNode> real, int equipmentOwnerLocal,
            int attributeInstanceLocal, int beforeOrdinal) {
        int stores = 0;
        boolean derived = false;
        for (int ordinal = 0; ordinal < beforeOrdinal; ordinal++) {
            AbstractInsnNode instruction = real.get(ordinal);
            if (!(instruction instanceof VarInsnNode store)
                    || store.var != attributeInstanceLocal
                    || store.getOpcode() != Opcodes.ASTORE) continue;
            stores++;
            if (ordinal >= 3
                    && real.get(ordinal - 3) instanceof VarInsnNode owner
                    && owner.getOpcode() == Opcodes.ALOAD
                    && owner.var == equipmentOwnerLocal
                    && real.get(ordinal - 2) instanceof FieldInsnNode attribute
                    && attribute.getOpcode() == Opcodes.GETSTATIC
                    && real.get(ordinal - 1) instanceof MethodInsnNode getAttribute
                    && getAttribute.getOpcode() == Opcodes.INVOKEVIRTUAL
                    && getAttribute.owner.equals(LIVING_ENTITY)
                    && getAttribute.name.equals("getAttribute")
                    && getAttribute.desc.equals(
                    "(Lnet/minecraft/core/Holder;)Lnet/minecraft/world/entity/ai/attributes/AttributeInstance;")) {
                derived = true;
            }
        }
        return stores == 1 && derived;
    }

    private static VarInsnNode referenceLoad(AbstractInsnNode instruction) {
        return instruction instanceof VarInsnNode variable
                && variable.getOpcode() == Opcodes.ALOAD ? variable : null;
    }

    private static FieldInsnNode staticModifierField(AbstractInsnNode instruction) {
        return instruction instanceof FieldInsnNode field
                && field.getOpcode() == Opcodes.GETSTATIC
                && field.desc.equals(
                "Lnet/minecraft/world/entity/ai/attributes/AttributeModifier;") ? field : null;
    }

    /**
     * Returns the call only when it is an INVOKEVIRTUAL of the named method on AttributeInstance
     * taking one AttributeModifier, so remove and add can be paired by name.
     */
    private static MethodInsnNode attributeModifierCall(
            AbstractInsnNode instruction, String name) {
        return instruction instanceof MethodInsnNode call
                && call.getOpcode() == Opcodes.INVOKEVIRTUAL
                && call.owner.equals(
                "net/minecraft/world/entity/ai/attributes/AttributeInstance")
                && call.name.equals(name)
                && call.desc.equals(
                "(Lnet/minecraft/world/entity/ai/attributes/AttributeModifier;)V") ? call : null;
    }

    /**
     * Two field reads match when owner, name and descriptor are all equal; the opcode is not
     * compared.
     */
    private static boolean sameField(FieldInsnNode left, FieldInsnNode right) {
        return left.owner.equals(right.owner) && left.name.equals(right.name)
                && left.desc.equals(right.desc);
    }

    /**
     * Where a guard read's owner comes from: the owner local, the armor slot name and the first
     * ordinal. When the owner is reached through getEntity on a parameter, it also holds that
     * accessor and its ordinal; otherwise null and -1.
     */
    private record GuardReadProducer(int ownerLocal, String slotKey, int startOrdinal,
            EquipmentLiftPlan.EquipmentOwnerAccessor equipmentOwnerAccessor, int accessorOrdinal) {
    }

    /**
     * An instanceof test on stack.getItem(): the ordinals of getItem, of the INSTANCEOF and of an
     * immediately following jump (-1 if none), the tested type, the locals used to hold the stack
     * or item, and the item local or -1.
     */
    private record ItemInstanceAtom(int getItemOrdinal, int terminalOrdinal, int jumpOrdinal,
            String instanceType, Set<Integer> derivedLocals, int itemLocal) {
    }

    /** A getItem() reference comparison used as a column operand, a guard predicate or an any-set predicate. */
    private record ItemIdentityAtom(int getItemOrdinal, int jumpOrdinal, int trueSuccessor, int falseSuccessor) {}

    /**
     * Builds a guard atom from an entity-slot read on an armor slot followed by an instanceof test
     * on its item and an IFEQ or IFNE. The owner local must not be one of the atom's own
     * temporaries, or the atom would overwrite its owner.
     */
    private static GuardPredicate instanceOfPredicate(MethodNode method,
            List<AbstractInsnNode> real, Map<LabelNode, Integer> targets, int readOrdinal) {
        ReadSource source = equipmentReadSource(real, readOrdinal);
        GuardReadProducer producer = guardReadProducer(method, real, readOrdinal);
        ItemInstanceAtom instance = itemInstanceAtom(real, readOrdinal);
        if (source != ReadSource.ENTITY_SLOT || producer == null || instance == null) {
            return null;
        }
        if (instance.jumpOrdinal() < 0 || instance.derivedLocals().contains(producer.ownerLocal())) {
            return null;
        }
        if (!(real.get(instance.jumpOrdinal()) instanceof JumpInsnNode jump)
                || (jump.getOpcode() != Opcodes.IFEQ && jump.getOpcode() != Opcodes.IFNE)) {
            return null;
        }
        Integer jumpTarget = targets.get(jump.label);
        if (jumpTarget == null) {
            return null;
        }
        // Example: INSTANCEOF at 10 and IFEQ at 11 targeting 20 give true successor 12 and false
        // successor 20.
        int fallthrough = instance.jumpOrdinal() + 1;
        int trueSuccessor = jump.getOpcode() == Opcodes.IFNE ? jumpTarget : fallthrough;
        int falseSuccessor = jump.getOpcode() == Opcodes.IFEQ ? jumpTarget : fallthrough;
        return new GuardPredicate(source, producer.startOrdinal(), readOrdinal,
                instance.terminalOrdinal(), instance.jumpOrdinal(), producer.ownerLocal(),
                armorSlotIndex(producer.slotKey()), trueSuccessor, falseSuccessor,
                producer.equipmentOwnerAccessor(), producer.accessorOrdinal(), instance.instanceType(),
                false, instance.getItemOrdinal(), instance.derivedLocals());
    }

    /**
     * Tries three atom forms in order: an instanceof test, then a getItem reference comparison,
     * then a direct ItemStack query followed by IFEQ or IFNE. The last two require an entity-slot
     * read on one of the four armor slots.
     */
    private static GuardPredicate guardPredicate(MethodNode method, List<AbstractInsnNode> real,
            Map<LabelNode, Integer> targets, int readOrdinal) {
        GuardPredicate instance = instanceOfPredicate(method, real, targets, readOrdinal);
        if (instance != null) {
            return instance;
        }
        ReadSource source = equipmentReadSource(real, readOrdinal);
        if (source != ReadSource.ENTITY_SLOT) {
            return null;
        }
        GuardReadProducer identityProducer = guardReadProducer(method, real, readOrdinal);
        ItemIdentityAtom identity = itemIdentityAtom(real, targets, readOrdinal);
        // slotKey is a field name here, so the regex keeps out MAINHAND, OFFHAND and other
        // non-armor slots, on which armorSlotIndex would throw.
        if (identityProducer != null && identity != null
                && identityProducer.slotKey().matches("HEAD|CHEST|LEGS|FEET")) {
            return new GuardPredicate(source, identityProducer.startOrdinal(), readOrdinal,
                    identity.jumpOrdinal(), identity.jumpOrdinal(), identityProducer.ownerLocal(),
                    armorSlotIndex(identityProducer.slotKey()), identity.trueSuccessor(),
                    identity.falseSuccessor(), identityProducer.equipmentOwnerAccessor(),
                    identityProducer.accessorOrdinal(), null, true, identity.getItemOrdinal(), Set.of());
        }
        GuardReadProducer producer = guardReadProducer(method, real, readOrdinal);
        Any direct = directPredicatePlan(method, real, readOrdinal, source);
        if (producer == null || direct == null || direct.predicateOrdinal() + 1 >= real.size()
                || !(real.get(direct.predicateOrdinal() + 1) instanceof JumpInsnNode jump)
                || (jump.getOpcode() != Opcodes.IFEQ && jump.getOpcode() != Opcodes.IFNE)
                || !producer.slotKey().matches("HEAD|CHEST|LEGS|FEET")) {
            return null;
        }
        Integer target = targets.get(jump.label);
        if (target == null) {
            return null;
        }
        // The jump sits right after the predicate call, so the fallthrough is two past it.
        // Example: predicate at 9, IFNE at 10 targeting 25 give true 25 and false 11, before the
        // emptiness swap below.
        int fallthrough = direct.predicateOrdinal() + 2;
        int trueSuccessor = jump.getOpcode() == Opcodes.IFNE ? target : fallthrough;
        int falseSuccessor = jump.getOpcode() == Opcodes.IFEQ ? target : fallthrough;
        // Emptiness queries are true when nothing is equipped, so the arms are swapped.
        if (direct.runtimeMethod().equals("isSlotEmpty")
                || direct.runtimeMethod().equals("isInventoryArmorSlotEmpty")) {
            int temporary = trueSuccessor;
            trueSuccessor = falseSuccessor;
            falseSuccessor = temporary;
        }
        return new GuardPredicate(source, producer.startOrdinal(), readOrdinal,
                direct.predicateOrdinal(), direct.predicateOrdinal() + 1, producer.ownerLocal(),
                armorSlotIndex(producer.slotKey()), trueSuccessor, falseSuccessor,
                producer.equipmentOwnerAccessor(), producer.accessorOrdinal(), null, false, -1, Set.of());
    }

    /**
     * Rejects a region that can be entered from outside between its ends, or that contains
     * switches, throws, returns, subroutines or monitors, or that jumps backward or past the
     * merge. Before the action, it may not store to fields or arrays, allocate, or use
     * invokedynamic. Its only calls may be the atoms' own calls and proven read-only holder
     * accessors. Atom temporaries and locals written by the action are checked last.
     */
    private static boolean safeGuardRegion(ClassNode owner, MethodNode method,
            List<AbstractInsnNode> real, Map<LabelNode, Integer> targets,
            List<GuardPredicate> predicates, Set<Integer> internalLocals, int regionStart,
            int actionStart, int merge) {
        // The checked range is regionStart+1 to merge-1 inclusive, so outside jumps to the region
        // start or to the merge are still allowed.
        if (hasExternalEntry(method, targets, regionStart + 1, merge - 1)) {
            return false;
        }
        Set<Integer> readCalls = new HashSet<>();
        Set<Integer> getItemCalls = new HashSet<>();
        Set<Integer> predicateCalls = new HashSet<>();
        Set<Integer> equipmentOwnerAccessorCalls = new HashSet<>();
        for (GuardPredicate predicate : predicates) {
            readCalls.add(predicate.readOrdinal());
            if (predicate.getItemOrdinal() >= 0) {
                getItemCalls.add(predicate.getItemOrdinal());
            }
            if (predicate.accessorOrdinal() >= 0) {
                equipmentOwnerAccessorCalls.add(predicate.accessorOrdinal());
            }
            // instanceof and identity atoms have no ItemStack predicate call; their terminal is an
            // INSTANCEOF or a jump, so it is not added.
            if (predicate.instanceType() == null && !predicate.itemIdentity()) {
                predicateCalls.add(predicate.terminalOrdinal());
            }
        }
        for (int index = regionStart; index < merge; index++) {
            AbstractInsnNode instruction = real.get(index);
            int opcode = instruction.getOpcode();
            if (instruction instanceof TableSwitchInsnNode
                    || instruction instanceof LookupSwitchInsnNode
                    || opcode == Opcodes.JSR || opcode == Opcodes.RET || opcode == Opcodes.ATHROW
                    || opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN
                    || opcode == Opcodes.MONITORENTER || opcode == Opcodes.MONITOREXIT) {
                return false;
            }
            if (instruction instanceof JumpInsnNode jump) {
                Integer target = targets.get(jump.label);
                // A jump may land on the merge itself but not beyond it, and never on itself or
                // earlier, which keeps the region loop-free.
                if (target == null || target < regionStart || target > merge || target <= index) {
                    return false;
                }
            }
            if (index < actionStart) {
                if (opcode == Opcodes.PUTSTATIC || opcode == Opcodes.PUTFIELD
                        || opcode >= Opcodes.IASTORE && opcode <= Opcodes.SASTORE
                        || opcode == Opcodes.NEW || instruction instanceof InvokeDynamicInsnNode) {
                    return false;
                }
                if (instruction instanceof MethodInsnNode && !readCalls.contains(index)
                        && !getItemCalls.contains(index) && !predicateCalls.contains(index)
                        && !equipmentOwnerAccessorCalls.contains(index)
                        && (!(instruction instanceof MethodInsnNode accessor)
                        || !isProvenReadOnlyGuardAccessor(accessor))) {
                    return false;
                }
            }
        }
        if (!safeGuardInternalLocals(real, targets, predicates, internalLocals, regionStart, merge)) {
            return false;
        }
        return !hasUnsafeGuardLocalWrites(owner, method, real, targets, regionStart, actionStart, merge);
    }

    /**
     * Each temporary must belong to one atom only and must not be that atom's owner, and together
     * they must equal internalLocals. Each must be written exactly once inside the region, by
     * ASTORE and never by IINC. It must not be read after the merge before being overwritten, so
     * removing the region leaves no later instruction without a value.
     */
    private static boolean safeGuardInternalLocals(List<AbstractInsnNode> real,
            Map<LabelNode, Integer> targets, List<GuardPredicate> predicates,
            Set<Integer> internalLocals, int regionStart, int merge) {
        Set<Integer> claimed = new HashSet<>();
        for (GuardPredicate predicate : predicates) {
            for (int local : predicate.derivedLocals()) {
                if (!claimed.add(local) || local == predicate.ownerLocal()) {
                    return false;
                }
            }
        }
        if (!claimed.equals(internalLocals)) {
            return false;
        }
        for (int local : internalLocals) {
            int stores = 0;
            for (int index = regionStart; index < merge; index++) {
                AbstractInsnNode instruction = real.get(index);
                if (instruction instanceof VarInsnNode variable && variable.var == local
                        && isLocalStore(variable.getOpcode())) {
                    if (variable.getOpcode() != Opcodes.ASTORE || ++stores > 1) {
                        return false;
                    }
                } else if (instruction instanceof IincInsnNode increment && increment.var == local) {
                    return false;
                }
            }
            if (stores != 1 || localReadBeforeOverwrite(real, targets, merge, real.size(), local)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts only a no-argument, object-returning value() on the core Holder types, or get() or
     * value() on the NeoForge DeferredHolder or DeferredItem. Owners are matched exactly as the
     * call site names them, so a call through a subclass does not qualify.
     */
    private static boolean isProvenReadOnlyGuardAccessor(MethodInsnNode call) {
        if (Type.getArgumentTypes(call.desc).length != 0
                || Type.getReturnType(call.desc).getSort() != Type.OBJECT) {
            return false;
        }
        if ((call.owner.equals("net/minecraft/core/Holder")
                || call.owner.equals("net/minecraft/core/Holder$Reference")
                || call.owner.equals("net/minecraft/core/Holder$Direct"))
                && call.name.equals("value")) {
            return true;
        }
        return (call.owner.equals("net/neoforged/neoforge/registries/DeferredHolder")
                || call.owner.equals("net/neoforged/neoforge/registries/DeferredItem"))
                && (call.name.equals("get") || call.name.equals("value"));
    }

    /**
     * Collects every local the action stores or increments. It reports true if any of them may be
     * read before being overwritten, either from the action start on (the action reads a value it
     * also changes) or after the merge. Example: an action doing i++ where i is read after the
     * merge is unsafe.
     */
    private static boolean hasUnsafeGuardLocalWrites(ClassNode owner, MethodNode method,
            List<AbstractInsnNode> real, Map<LabelNode, Integer> targets, int regionStart,
            int actionStart, int merge) {
        Set<Integer> written = new HashSet<>();
        for (int index = actionStart; index < merge; index++) {
            AbstractInsnNode instruction = real.get(index);
            if (instruction instanceof VarInsnNode variable && isLocalStore(variable.getOpcode())) {
                written.add(variable.var);
            } else if (instruction instanceof IincInsnNode increment) {
                written.add(increment.var);
            }
        }
        for (int local : written) {
            if (localReadBeforeOverwrite(real, targets, actionStart, merge, local)
                    || localReadBeforeOverwrite(real, targets, merge, real.size(), local)) {
                return true;
            }
        }
        return false;
    }

    // Walks the control flow from start and reports whether the local is read before it is stored again.
    private static boolean localReadBeforeOverwrite(List<AbstractInsnNode> real,
            Map<LabelNode, Integer> targets, int start, int endExclusive, int local) {
        if (start >= endExclusive || start >= real.size()) {
            return false;
        }
        ArrayDeque<Integer> pending = new ArrayDeque<>();
        Set<Integer> visited = new HashSet<>();
        pending.add(start);
        while (!pending.isEmpty()) {
            int ordinal = pending.removeFirst();
            // Ordinals outside [0, endExclusive) end that path, so a path that leaves the window
            // counts as no read.
            if (ordinal < 0 || ordinal >= endExclusive || ordinal >= real.size() || !visited.add(ordinal)) {
                continue;
            }
            AbstractInsnNode instruction = real.get(ordinal);
            // A load of the local on a path reports a read. A store ends the path, because later
            // code sees the new value.
            if (instruction instanceof VarInsnNode variable && variable.var == local) {
                if (isLocalLoad(variable.getOpcode())) {
                    return true;
                }
                if (isLocalStore(variable.getOpcode())) {
                    continue;
                }
            }
            if (instruction instanceof IincInsnNode increment && increment.var == local) {
                return true;
            }
            int opcode = instruction.getOpcode();
            // Returns and throws end a path with no read.
            if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN || opcode == Opcodes.ATHROW) {
                continue;
            }
            if (instruction instanceof JumpInsnNode jump) {
                Integer target = targets.get(jump.label);
                if (target != null) {
                    pending.add(target);
                }
                if (opcode != Opcodes.GOTO) {
                    pending.add(ordinal + 1);
                }
            } else if (instruction instanceof TableSwitchInsnNode table) {
                enqueueTargets(pending, targets, table.dflt, table.labels);
            } else if (instruction instanceof LookupSwitchInsnNode lookup) {
                enqueueTargets(pending, targets, lookup.dflt, lookup.labels);
            } else {
                pending.add(ordinal + 1);
            }
        }
        return false;
    }

    /**
     * Turns each equipment read into an any-predicate whose jump arm does not depend on the read,
     * and accepts the method only when every read yields one. Each read is tried first as a direct
     * ItemStack query, then as an instanceof test on its item, then as a getItem reference
     * comparison. Inventory.getItem reads count toward the total but never become predicates, so
     * any such read makes the method fail.
     */
    private static IndependentAnySet analyzeIndependentAnySet(MethodNode method,
            List<AbstractInsnNode> real) {
        if (!method.tryCatchBlocks.isEmpty()) {
            return null;
        }
        Map<LabelNode, Integer> targets = instructionIndices(method);
        List<AnyPredicate> predicates = new ArrayList<>();
        AnyPredicate singleIdentityFallback = null;
        int equipmentReads = 0;
        for (int read = 0; read < real.size(); read++) {
            ReadSource source = equipmentReadSource(real, read);
            if (source == null) {
                continue;
            }
            equipmentReads++;
            if (source == ReadSource.INVENTORY_GET_ITEM) {
                continue;
            }
            // Only reads whose receiver and slot or index come straight from a local (through
            // casts) and from a local, field or constant get this far.
            Integer ownerLocal = directReadOwnerLocal(real, read, source);
            if (ownerLocal == null) {
                continue;
            }
            Any direct = source == ReadSource.INVENTORY_GET_ITEM
                    ? null : directPredicatePlan(method, real, read, source);
            if (direct != null) {
                int jump = direct.predicateOrdinal() + 1;
                // The predicate's result feeds the jump right after it, and the code that jump
                // skips must not touch the owner or read other equipment.
                if (independentForwardArm(real, targets, jump, ownerLocal, Set.of())) {
                    predicates.add(new AnyPredicate(source,
                            AnyPredicateKind.ITEM_STACK_QUERY, read, direct.predicateOrdinal(), -1,
                            direct.runtimeMethod(), direct.runtimeDescriptor(), null));
                }
                // A direct query whose arm fails is not retried as another form, so the counts
                // stay unequal and the method is not matched.
                continue;
            }
            ItemInstanceAtom instance = itemInstanceAtom(real, read);
            // The instanceof form needs no outside entry between read and INSTANCEOF, and an item
            // local that is not read again later. It also needs either an independent forward arm
            // or an immediate IRETURN of the instanceof result.
            if (instance != null
                    && !hasExternalEntry(method, targets, read + 1, instance.terminalOrdinal())
                    && (instance.itemLocal() < 0
                    || !localReadBeforeOverwrite(real, targets, instance.terminalOrdinal() + 1,
                            real.size(), instance.itemLocal()))
                    && (instance.jumpOrdinal() >= 0
                    && independentForwardArm(real, targets, instance.jumpOrdinal(), ownerLocal,
                            instance.derivedLocals())
                    || instance.jumpOrdinal() < 0
                    && instance.terminalOrdinal() + 1 < real.size()
                    && real.get(instance.terminalOrdinal() + 1).getOpcode() == Opcodes.IRETURN)) {
                String prefix = source.isInventory()
                        ? "(Ljava/lang/Object;ILnet/minecraft/world/item/ItemStack;"
                        : "(Ljava/lang/Object;Lnet/minecraft/world/entity/EquipmentSlot;"
                        + "Lnet/minecraft/world/item/ItemStack;";
                predicates.add(new AnyPredicate(source,
                        AnyPredicateKind.ITEM_INSTANCE_OF, read, instance.terminalOrdinal(),
                        instance.getItemOrdinal(),
                        source == ReadSource.INVENTORY_GET_ITEM
                                ? "anyAbsoluteInventoryItemInstanceOf"
                                : source.isInventory() ? "anyInventoryItemInstanceOf"
                                : "anyItemInstanceOf",
                        prefix + "Ljava/lang/Class;)Z", instance.instanceType()));
                continue;
            }
            ItemIdentityAtom identity = itemIdentityAtom(real, targets, read);
            if (identity == null || source == ReadSource.INVENTORY_GET_ITEM) {
                continue;
            }
            String prefix = source.isInventory()
                    ? "(Ljava/lang/Object;ILnet/minecraft/world/item/ItemStack;"
                    : "(Ljava/lang/Object;Lnet/minecraft/world/entity/EquipmentSlot;"
                    + "Lnet/minecraft/world/item/ItemStack;";
            AnyPredicate identityPredicate = new AnyPredicate(source,
                    AnyPredicateKind.ITEM_IDENTITY, read, identity.jumpOrdinal(),
                    identity.getItemOrdinal(),
                    source.isInventory() ? "anyInventoryItemIdentity" : "anyItemIdentity",
                    prefix + "Ljava/lang/Object;)Z", null);
            if (independentForwardArm(real, targets, identity.jumpOrdinal(), ownerLocal, Set.of())) {
                predicates.add(identityPredicate);
            } else {
                // An identity comparison with a dependent arm is kept aside. It is used only when
                // it is the method's sole read and nothing else matched.
                singleIdentityFallback = identityPredicate;
            }
        }
        if (equipmentReads == 1 && predicates.isEmpty() && singleIdentityFallback != null) {
            predicates.add(singleIdentityFallback);
        }
        // Every read must have produced exactly one predicate. Example: three reads with two
        // predicates give null.
        if (predicates.isEmpty() || predicates.size() != equipmentReads) {
            return null;
        }
        return new IndependentAnySet(method.name, method.desc, fingerprint(method), predicates);
    }

    /**
     * Matches the read, an optional ASTORE and ALOAD of the stack, getItem, an optional ASTORE and
     * ALOAD of the item into a different local, then INSTANCEOF. Any other shape gives null.
     * Example: read at 5, ASTORE 3, ALOAD 3, getItem at 8, INSTANCEOF at 9 and IFEQ at 10 give
     * getItem 8, terminal 9, jump 10 and derived locals {3}.
     */
    private static ItemInstanceAtom itemInstanceAtom(List<AbstractInsnNode> real,
            int readOrdinal) {
        int cursor = readOrdinal + 1;
        Set<Integer> derivedLocals = new HashSet<>();
        if (cursor >= real.size()) {
            return null;
        }
        if (real.get(cursor) instanceof VarInsnNode stackStore
                && stackStore.getOpcode() == Opcodes.ASTORE) {
            if (cursor + 1 >= real.size() || !(real.get(cursor + 1) instanceof VarInsnNode stackLoad)
                    || stackLoad.getOpcode() != Opcodes.ALOAD || stackLoad.var != stackStore.var) {
                return null;
            }
            derivedLocals.add(stackStore.var);
            cursor += 2;
        }
        if (cursor >= real.size() || !isItemGetter(real.get(cursor))) {
            return null;
        }
        int getItemOrdinal = cursor++;
        int itemLocal = -1;
        if (cursor < real.size() && real.get(cursor) instanceof VarInsnNode itemStore
                && itemStore.getOpcode() == Opcodes.ASTORE) {
            if (cursor + 1 >= real.size() || !(real.get(cursor + 1) instanceof VarInsnNode itemLoad)
                    || itemLoad.getOpcode() != Opcodes.ALOAD || itemLoad.var != itemStore.var
                    || !derivedLocals.add(itemStore.var)) {
                return null;
            }
            itemLocal = itemStore.var;
            cursor += 2;
        }
        int terminalOrdinal = cursor;
        if (terminalOrdinal >= real.size()) {
            return null;
        }
        if (real.get(terminalOrdinal) instanceof TypeInsnNode instanceOf
                && instanceOf.getOpcode() == Opcodes.INSTANCEOF) {
            int jumpOrdinal = -1;
            if (terminalOrdinal + 1 < real.size()
                    && real.get(terminalOrdinal + 1) instanceof JumpInsnNode) {
                jumpOrdinal = terminalOrdinal + 1;
            }
            return new ItemInstanceAtom(getItemOrdinal, terminalOrdinal, jumpOrdinal, instanceOf.desc,
                    Set.copyOf(derivedLocals), itemLocal);
        }
        return null;
    }

    private static boolean isItemGetter(AbstractInsnNode instruction) {
        return instruction instanceof MethodInsnNode getItem
                && getItem.owner.equals(ITEM_STACK)
                && getItem.name.equals("getItem")
                && getItem.desc.equals("()Lnet/minecraft/world/item/Item;");
    }

    /** An equipment read and its ordinal among the real instructions. */
    private record ReadSite(int ordinal, EquipmentLiftPlan.ReadSource source) {}

    /** Owner local, slot key and first instruction of the code that produces one slot read. */
    private record ColumnProducer(int ownerLocal, String slotKey, int startOrdinal) {}

    /** One operand of a column predicate: its instruction ordinals and the successors of its jump. */
    private record ColumnAtom(int startOrdinal, int readOrdinal, int secondaryOrdinal, int terminalOrdinal,
                              int jumpOrdinal, int trueSuccessor, int falseSuccessor) {}

    // Keeps the exact reference type of object and array values instead of a generic reference.
    // armorColumnTailCaptures relies on it to tell a NonNullList from any other reference.
    private static final class TypedBasicInterpreter extends BasicInterpreter {
        private TypedBasicInterpreter() {
            super(Opcodes.ASM9);
        }

        @Override
        public BasicValue newValue(Type type) {
            // Other sorts fall back to BasicInterpreter, which maps boolean, byte, char and short
            // to INT. That is why localOpcodeMatches checks only INT for ILOAD and IINC. The
            // pseudo type of ACONST_NULL is not a class, so it falls back too.
            if (type != null && (type.getSort() == Type.OBJECT || type.getSort() == Type.ARRAY)
                    && !NULL_TYPE.equals(type)) {
                return new BasicValue(type);
            }
            return super.newValue(type);
        }

        @Override
        public BasicValue merge(BasicValue first, BasicValue second) {
            // Equal values, including equal reference types, merge to themselves. Two different
            // reference types merge to Object rather than to a common superclass, so a capture
            // taken after such a join is typed as Object.
            if (first.equals(second)) return first;
            Type firstType = first.getType();
            Type secondType = second.getType();
            if (firstType != null && secondType != null
                    && (firstType.getSort() == Type.OBJECT || firstType.getSort() == Type.ARRAY)
                    && (secondType.getSort() == Type.OBJECT || secondType.getSort() == Type.ARRAY)) {
                return new BasicValue(Type.getObjectType("java/lang/Object"));
            }
            return super.merge(first, second);
        }
    }

    /**
     * Matches {@code getItem()} compared by reference ({@code IF_ACMPEQ}/{@code IF_ACMPNE})
     * against exactly one loaded value: a local, a static field, or a field, cast or
     * read-only accessor applied to such a value.
     */
    private static ItemIdentityAtom itemIdentityAtom(List<AbstractInsnNode> real, Map<LabelNode, Integer> targets, int readOrdinal) {
        // getItem must come immediately after the read, with at least two more instructions after
        // it for an operand and the jump.
        if (readOrdinal + 3 >= real.size()
                || !(real.get(readOrdinal + 1) instanceof MethodInsnNode getItem)
                || !getItem.owner.equals(ITEM_STACK)
                || !getItem.name.equals("getItem")
                || !getItem.desc.equals("()Lnet/minecraft/world/item/Item;")) {
            return null;
        }
        int depth = 0;
        // Looks at no more than seven instructions after getItem for the comparison. Example:
        // ALOAD 2, GETFIELD item, IF_ACMPEQ gives depth 1 and matches; ALOAD 2, ALOAD 3, IF_ACMPEQ
        // gives depth 2 and is rejected.
        int max = Math.min(real.size(), readOrdinal + 9);
        for (int index = readOrdinal + 2; index < max; index++) {
            AbstractInsnNode instruction = real.get(index);
            if (instruction instanceof JumpInsnNode jump
                    && (jump.getOpcode() == Opcodes.IF_ACMPEQ || jump.getOpcode() == Opcodes.IF_ACMPNE)) {
                Integer target = targets.get(jump.label);
                // Only a single compared operand may be on the stack at the jump.
                if (depth != 1 || target == null) {
                    return null;
                }
                // For IF_ACMPEQ the target is the true successor and the fallthrough the false
                // one; IF_ACMPNE swaps them.
                int successor = index + 1;
                return new ItemIdentityAtom(readOrdinal + 1, index,
                        jump.getOpcode() == Opcodes.IF_ACMPEQ ? target : successor,
                        jump.getOpcode() == Opcodes.IF_ACMPNE ? target : successor);
            }
            if (instruction instanceof VarInsnNode variable
                    && variable.getOpcode() == Opcodes.ALOAD) {
                depth++;
            } else if (instruction instanceof FieldInsnNode field
                    && field.getOpcode() == Opcodes.GETSTATIC
                    && Type.getType(field.desc).getSort() == Type.OBJECT) {
                depth++;
            } else if (instruction instanceof FieldInsnNode field
                    && field.getOpcode() == Opcodes.GETFIELD
                    && depth >= 1
                    && Type.getType(field.desc).getSort() == Type.OBJECT) {
                // Reading a field of a loaded reference keeps the depth.
                continue;
            } else if (instruction instanceof TypeInsnNode cast
                    && cast.getOpcode() == Opcodes.CHECKCAST
                    && depth >= 1) {
                // A cast of a loaded reference keeps the depth.
            } else if (instruction instanceof MethodInsnNode accessor
                    && depth >= 1
                    && isProvenReadOnlyGuardAccessor(accessor)) {
                // A read-only accessor on a loaded reference keeps the depth.
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Checks that the forward arm of a conditional jump reads no equipment, loads neither
     * the owner nor a derived local, throws, synchronises or switches, and leaves the arm
     * only toward a constant boolean return.
     */
    private static boolean independentForwardArm(List<AbstractInsnNode> real, Map<LabelNode, Integer> targets,
                                                 int jumpOrdinal, int ownerLocal, Set<Integer> internalLocals) {
        if (jumpOrdinal < 0 || jumpOrdinal >= real.size()
                || !(real.get(jumpOrdinal) instanceof JumpInsnNode jump)
                || !(jump.getOpcode() == Opcodes.IFEQ || jump.getOpcode() == Opcodes.IFNE
                || jump.getOpcode() == Opcodes.IF_ACMPEQ || jump.getOpcode() == Opcodes.IF_ACMPNE)) {
            return false;
        }
        Integer continuation = targets.get(jump.label);
        // The jump must skip at least one instruction forward; the arm is the ordinals between it
        // and its target.
        if (continuation == null || continuation <= jumpOrdinal + 1) {
            return false;
        }
        for (int index = jumpOrdinal + 1; index < continuation; index++) {
            AbstractInsnNode instruction = real.get(index);
            // Nested jumps in the arm may land within the arm or on the continuation. Beyond the
            // continuation they may only land on a constant boolean return, and never before the
            // arm.
            if (equipmentReadSource(real, index) != null
                    || instruction instanceof TableSwitchInsnNode
                    || instruction instanceof LookupSwitchInsnNode
                    || instruction.getOpcode() == Opcodes.ATHROW
                    || instruction.getOpcode() == Opcodes.MONITORENTER
                    || instruction.getOpcode() == Opcodes.MONITOREXIT
                    || instruction instanceof VarInsnNode variable && variable.getOpcode() == Opcodes.ALOAD
                    && (variable.var == ownerLocal || internalLocals.contains(variable.var))
                    || instruction instanceof JumpInsnNode nested
                    && (targets.get(nested.label) == null || targets.get(nested.label) < jumpOrdinal + 1
                    || targets.get(nested.label) > continuation && !isConstantBooleanReturn(real, targets.get(nested.label)))) {
                return false;
            }
            int opcode = instruction.getOpcode();
            // A return inside the arm is allowed only as IRETURN right after ICONST_0 or ICONST_1,
            // the form of an early return true or false.
            if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN
                    && (opcode != Opcodes.IRETURN || index == 0
                    || (real.get(index - 1).getOpcode() != Opcodes.ICONST_0
                    && real.get(index - 1).getOpcode() != Opcodes.ICONST_1))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the target pushes ICONST_0 or ICONST_1 and the next real instruction is IRETURN.
     */
    private static boolean isConstantBooleanReturn(List<AbstractInsnNode> real, int target) {
        return target >= 0 && target + 1 < real.size()
                && (real.get(target).getOpcode() == Opcodes.ICONST_0 || real.get(target).getOpcode() == Opcodes.ICONST_1)
                && real.get(target + 1).getOpcode() == Opcodes.IRETURN;
    }

    /**
     * Types the method with TypedBasicInterpreter and takes the frame at the region start, whose
     * operand stack must be empty. Every local loaded or incremented in the region that already
     * holds a typed value there, and is not an atom temporary, becomes a capture with its entry
     * type. An opcode that does not fit that type, or one local captured with two different types,
     * fails the whole slice.
     */
    private static List<EquipmentLiftPlan.Capture> sliceCaptures(ClassNode owner, MethodNode method, List<AbstractInsnNode> real, int start, int end, Set<Integer> internalLocals) {
        Frame<BasicValue>[] frames;
        try {
            frames = new Analyzer<>(new TypedBasicInterpreter()).analyze(owner.name, method);
        } catch (AnalyzerException | RuntimeException exception) {
            return null;
        }
        Map<AbstractInsnNode, Integer> indices = rawInstructionIndices(method);
        // frameAt maps through raw node indices, because Analyzer's frame array has one entry per
        // node, labels included.
        Frame<BasicValue> frame = frameAt(frames, indices, real.get(start));
        if (frame == null || frame.getStackSize() != 0) {
            return null;
        }
        Map<Integer, EquipmentLiftPlan.Capture> captures = new LinkedHashMap<>();
        for (int index = start; index < end; index++) {
            AbstractInsnNode instruction = real.get(index);
            int local;
            int opcode;
            if (instruction instanceof VarInsnNode variable && isLocalLoad(variable.getOpcode())) {
                local = variable.var;
                opcode = variable.getOpcode();
            } else if (instruction instanceof IincInsnNode increment) {
                local = increment.var;
                opcode = Opcodes.IINC;
            } else {
                continue;
            }
            if (!internalLocals.contains(local) && hasLiveInValue(frame, local)) {
                EquipmentLiftPlan.Capture capture = liveInCapture(frame, local, opcode);
                if (capture == null) {
                    return null;
                }
                var previous = captures.putIfAbsent(local, capture);
                if (previous != null && !previous.equals(capture)) {
                    return null;
                }
            }
        }
        return List.copyOf(captures.values());
    }

    /**
     * Matches a private static fold whose last argument is the numeric accumulator, with one
     * entity/slot equipment read and one external fold call whose result is stored in the
     * accumulator.
     */
    private static EquipmentLiftPlan.Fold analyzeFold(MethodNode method, List<AbstractInsnNode> real) {
        if ((method.access & (Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC)) != (Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC)
                || method.visibleAnnotations != null
                || method.invisibleAnnotations != null
                || !method.tryCatchBlocks.isEmpty()) {
            return null;
        }
        Type returnType = Type.getReturnType(method.desc);
        // Only int, long, float and double returns qualify; any other type yields 0 and ends the
        // match.
        char descriptor = numericDescriptor(returnType);
        if (descriptor == 0) {
            return null;
        }
        Type[] arguments = Type.getArgumentTypes(method.desc);
        if (arguments.length == 0 || !arguments[arguments.length - 1].equals(returnType)) {
            return null;
        }
        // The method is static, so local slots start at 0. Example: (LivingEntity, EquipmentSlot,
        // J) returning J puts the accumulator in local 2, taking slots 2 and 3.
        int neutralLocal = argumentLocal(arguments, arguments.length - 1);
        int readOrdinal = -1;
        int reads = 0;
        Map<LabelNode, Integer> targets = instructionIndices(method);
        int externalReduces = 0;
        MethodInsnNode externalReduce = null;
        for (int index = 0; index < real.size(); index++) {
            AbstractInsnNode instruction = real.get(index);
            // Reads are only counted here; the single read is checked after the scan.
            if (isEquipmentRead(instruction)) {
                readOrdinal = index;
                reads++;
                continue;
            }
            if (hasUnsafeFoldOpcode(instruction, targets, index)) {
                return null;
            }
            if (instruction instanceof MethodInsnNode call) {
                if (call.owner.equals(ITEM_STACK)
                        && call.name.equals("getItem")
                        && call.desc.equals("()Lnet/minecraft/world/item/Item;")) {
                    continue;
                }
                // Every call other than getItem must take an ItemStack and a parameter of the
                // accumulator type and return that type. Any other call rejects the fold, so
                // besides the read and getItem there is exactly one call.
                if (!isExternalFoldCall(call, returnType)) {
                    return null;
                }
                externalReduces++;
                externalReduce = call;
            }
        }
        if (reads != 1 || readOrdinal < 2 || externalReduces != 1 || externalReduce == null) {
            return null;
        }
        // The read's receiver must be a local (possibly cast) and its slot an ALOAD, so both can
        // be traced to parameters below.
        if (!isEntityAndSlotLocalProducer(real, readOrdinal)) {
            return null;
        }
        VarInsnNode entity = (VarInsnNode) real.get(readOrdinal - 2);
        VarInsnNode slot = (VarInsnNode) real.get(readOrdinal - 1);
        // The two-argument overload treats the method as static, which the access check at the top
        // guarantees.
        Type entityType = argumentTypeAtLocal(arguments, entity.var);
        Type slotType = argumentTypeAtLocal(arguments, slot.var);
        if (!isReferenceOwnerType(entityType)
                || slotType == null
                || !slotType.getDescriptor().equals(EQUIPMENT_SLOT)
                || !foldResultStoredInAccumulator(real, externalReduce, neutralLocal, returnType)) {
            return null;
        }
        return new EquipmentLiftPlan.Fold(method.name, method.desc, fingerprint(method), entity.var, slot.var, neutralLocal, descriptor);
    }

    /**
     * Matches a static boolean method that combines two or more equipment reads of one
     * source and one owner, each on a distinct slot, into a positive AND or OR column.
     */
    private static EquipmentLiftPlan.Column analyzeColumn(MethodNode method, List<AbstractInsnNode> real) {
        if ((method.access & Opcodes.ACC_STATIC) == 0
                || (method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0
                || !Type.getReturnType(method.desc).equals(Type.BOOLEAN_TYPE)
                || method.visibleAnnotations != null
                || method.invisibleAnnotations != null
                || !method.tryCatchBlocks.isEmpty()) {
            return null;
        }
        List<ReadSite> reads = new ArrayList<>();
        for (int index = 0; index < real.size(); index++) {
            EquipmentLiftPlan.ReadSource source = equipmentReadSource(real, index);
            if (source != null) {
                reads.add(new ReadSite(index, source));
            }
        }
        // A column needs at least two reads; a single read is left to the later analyzers.
        if (reads.size() < 2) {
            return null;
        }
        EquipmentLiftPlan.ReadSource source = reads.getFirst().source();
        if (reads.stream().anyMatch(site -> site.source() != source)) {
            return null;
        }
        int ownerLocal = -1;
        Set<String> producerSlots = new HashSet<>();
        Map<LabelNode, Integer> targets = instructionIndices(method);
        List<ColumnAtom> atoms = new ArrayList<>(reads.size());
        List<Integer> readOrdinals = new ArrayList<>(reads.size());
        for (ReadSite read : reads) {
            int readOrdinal = read.ordinal();
            // columnProducer gives null for Inventory.getItem reads, non-armor slots and
            // non-constant inventory indices, which ends the match.
            ColumnProducer producer = columnProducer(real, readOrdinal, source);
            if (producer == null) {
                return null;
            }
            if (ownerLocal < 0) {
                ownerLocal = producer.ownerLocal();
            } else if (ownerLocal != producer.ownerLocal()) {
                return null;
            }
            producerSlots.add(producer.slotKey());
            readOrdinals.add(readOrdinal);
            ColumnAtom atom = columnAtom(method, real, targets, readOrdinal, source);
            if (atom == null) {
                return null;
            }
            atoms.add(atom);
        }
        // Slot keys are field names or armor-index:n, so two reads of the same slot collapse into
        // one key and fail this size check.
        if (producerSlots.size() != reads.size()) {
            return null;
        }
        Type ownerType = argumentTypeAtLocal(Type.getArgumentTypes(method.desc), ownerLocal);
        if (!isReferenceOwnerType(ownerType)) {
            return null;
        }
        if (!isPositiveColumnPredicate(real, targets, atoms)
                || hasUnexpectedColumnOperation(real, readOrdinals, atoms)) {
            return null;
        }
        // The plan records the number of distinct slots, which equals the number of reads.
        return new EquipmentLiftPlan.Column(method.name, method.desc, fingerprint(method), source, ownerLocal, producerSlots.size());
    }

    /**
     * Classifies one operand as a direct ItemStack query other than an emptiness query, as a
     * getItem instanceof test, or as a getItem reference comparison, then takes its successors
     * from the IFEQ or IFNE after the terminal. An isEmpty operand passes the first test but fits
     * neither of the others, so it is rejected.
     */
    private static ColumnAtom columnAtom(MethodNode method, List<AbstractInsnNode> real,
                                         Map<LabelNode, Integer> targets, int readOrdinal,
                                         EquipmentLiftPlan.ReadSource source) {
        ColumnProducer producer = columnProducer(real, readOrdinal, source);
        int start = producer == null ? -1 : producer.startOrdinal();
        int secondary = -1;
        int terminal;
        EquipmentLiftPlan.Any direct = directPredicatePlan(method, real, readOrdinal, source);
        if (direct != null && !direct.runtimeMethod().contains("SlotEmpty")) {
            terminal = direct.predicateOrdinal();
        } else if (readOrdinal + 3 < real.size()
                && real.get(readOrdinal + 1) instanceof MethodInsnNode getItem
                && getItem.owner.equals(ITEM_STACK)
                && getItem.name.equals("getItem")
                && getItem.desc.equals("()Lnet/minecraft/world/item/Item;")
                && real.get(readOrdinal + 2) instanceof TypeInsnNode instanceOf
                && instanceOf.getOpcode() == Opcodes.INSTANCEOF) {
            secondary = readOrdinal + 1;
            terminal = readOrdinal + 2;
        } else {
            // Otherwise the operand can only be a getItem() reference comparison.
            ItemIdentityAtom identity = itemIdentityAtom(real, targets, readOrdinal);
            if (identity == null || start < 0) {
                return null;
            }
            return new ColumnAtom(start, readOrdinal, identity.getItemOrdinal(),
                    identity.jumpOrdinal(), identity.jumpOrdinal(),
                    identity.trueSuccessor(), identity.falseSuccessor());
        }
        // The direct and instanceof forms need their jump immediately after the terminal; the
        // identity form has already returned with its own jump.
        int jumpOrdinal = terminal + 1;
        if (start < 0
                || jumpOrdinal >= real.size()
                || !(real.get(jumpOrdinal) instanceof JumpInsnNode jump)
                || !(jump.getOpcode() == Opcodes.IFEQ || jump.getOpcode() == Opcodes.IFNE)) {
            return null;
        }
        Integer target = targets.get(jump.label);
        if (target == null) {
            return null;
        }
        int fallthrough = jumpOrdinal + 1;
        return new ColumnAtom(start, readOrdinal, secondary, terminal, jumpOrdinal,
                jump.getOpcode() == Opcodes.IFNE ? target : fallthrough,
                jump.getOpcode() == Opcodes.IFEQ ? target : fallthrough);
    }

    private static boolean isPositiveColumnPredicate(List<AbstractInsnNode> real, Map<LabelNode, Integer> targets, List<ColumnAtom> atoms) {
        return isPositiveColumnForm(real, targets, atoms, EquipmentLiftPlan.GuardForm.POSITIVE_AND)
                || isPositiveColumnForm(real, targets, atoms, EquipmentLiftPlan.GuardForm.POSITIVE_OR);
    }

    /**
     * For AND, each atom's true successor must be the next atom's start and every false successor
     * one short-circuit ordinal; OR swaps the roles. The last continuation and the short-circuit
     * must then reach ICONST_1 for true and ICONST_0 for false, both ending at the same IRETURN,
     * as in the usual bytecode of return a && b: IFEQ L, IFEQ L, ICONST_1, GOTO E, L: ICONST_0, E:
     * IRETURN.
     */
    private static boolean isPositiveColumnForm(List<AbstractInsnNode> real, Map<LabelNode, Integer> targets,
                                                List<ColumnAtom> atoms, EquipmentLiftPlan.GuardForm form) {
        Integer shortCircuit = null;
        int fallthrough = -1;
        Set<Integer> allowedJumps = new HashSet<>();
        for (int index = 0; index < atoms.size(); index++) {
            ColumnAtom atom = atoms.get(index);
            // Atoms must appear in order, each starting after the previous atom's jump.
            if (index > 0 && atom.startOrdinal() <= atoms.get(index - 1).jumpOrdinal()) {
                return false;
            }
            allowedJumps.add(atom.jumpOrdinal());
            int continuation = form == EquipmentLiftPlan.GuardForm.POSITIVE_AND
                    ? atom.trueSuccessor() : atom.falseSuccessor();
            int candidateShortCircuit = form == EquipmentLiftPlan.GuardForm.POSITIVE_AND
                    ? atom.falseSuccessor() : atom.trueSuccessor();
            if (shortCircuit == null) {
                shortCircuit = candidateShortCircuit;
            } else if (shortCircuit != candidateShortCircuit) {
                return false;
            }
            if (index + 1 < atoms.size()) {
                if (continuation != atoms.get(index + 1).startOrdinal()) {
                    return false;
                }
            } else {
                fallthrough = continuation;
            }
        }
        if (shortCircuit == null || fallthrough < 0) {
            return false;
        }
        int trueIndex = form == EquipmentLiftPlan.GuardForm.POSITIVE_AND ? fallthrough : shortCircuit;
        int falseIndex = form == EquipmentLiftPlan.GuardForm.POSITIVE_AND ? shortCircuit : fallthrough;
        int terminalJump = atoms.getLast().jumpOrdinal();
        // Both outcomes must lie after the last atom's jump.
        if (trueIndex <= terminalJump || falseIndex <= terminalJump) {
            return false;
        }
        int trueExit = constantBooleanExit(real, targets, trueIndex, Opcodes.ICONST_1, allowedJumps);
        int falseExit = constantBooleanExit(real, targets, falseIndex, Opcodes.ICONST_0, allowedJumps);
        if (trueExit < 0 || trueExit != falseExit) {
            return false;
        }
        // Any jump other than the column's own jumps rejects the column.
        for (int index = 0; index < real.size(); index++) {
            if (real.get(index) instanceof JumpInsnNode && !allowedJumps.contains(index)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the ordinal of the IRETURN reached from the constant, either directly or through one
     * GOTO, or -1. A GOTO used this way is added to allowedJumps so that the final scan over all
     * jumps accepts it.
     */
    private static int constantBooleanExit(List<AbstractInsnNode> real, Map<LabelNode, Integer> targets,
                                           int constantOrdinal, int constantOpcode, Set<Integer> allowedJumps) {
        if (constantOrdinal < 0 || constantOrdinal + 1 >= real.size()
                || real.get(constantOrdinal).getOpcode() != constantOpcode) {
            return -1;
        }
        int returnOrdinal = constantOrdinal + 1;
        if (real.get(returnOrdinal).getOpcode() == Opcodes.IRETURN) {
            return returnOrdinal;
        }
        if (!(real.get(returnOrdinal) instanceof JumpInsnNode jump) || jump.getOpcode() != Opcodes.GOTO) {
            return -1;
        }
        Integer target = targets.get(jump.label);
        if (target == null || target >= real.size() || real.get(target).getOpcode() != Opcodes.IRETURN) {
            return -1;
        }
        allowedJumps.add(returnOrdinal);
        return target;
    }

    /**
     * Reports field and array stores, allocation, throws, monitors, switches, invokedynamic
     * and calls other than the column's own reads and predicates.
     */
    private static boolean hasUnexpectedColumnOperation(List<AbstractInsnNode> real, List<Integer> reads,
                                                        List<ColumnAtom> atoms) {
        // Allowed calls are the reads, each atom's terminal call and any getItem call; proven
        // read-only accessors are also allowed below.
        Set<Integer> allowedCalls = new HashSet<>(reads);
        for (ColumnAtom atom : atoms) {
            allowedCalls.add(atom.terminalOrdinal());
            if (atom.secondaryOrdinal() >= 0) {
                allowedCalls.add(atom.secondaryOrdinal());
            }
        }
        for (int index = 0; index < real.size(); index++) {
            AbstractInsnNode instruction = real.get(index);
            int opcode = instruction.getOpcode();
            if (instruction instanceof InvokeDynamicInsnNode
                    || instruction instanceof TableSwitchInsnNode
                    || instruction instanceof LookupSwitchInsnNode
                    || opcode == Opcodes.PUTSTATIC || opcode == Opcodes.PUTFIELD
                    || opcode == Opcodes.ATHROW || opcode == Opcodes.MONITORENTER
                    || opcode == Opcodes.MONITOREXIT || opcode == Opcodes.NEW
                    || opcode >= Opcodes.IASTORE && opcode <= Opcodes.SASTORE) {
                return true;
            }
            if (instruction instanceof MethodInsnNode call
                    && !allowedCalls.contains(index)
                    && !isProvenReadOnlyGuardAccessor(call)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ordinals of NEW, of the no-argument constructor call and of the ASTORE into the returned
     * local; analyzeSetFold checks that no other NEW or store touches the set.
     */
    private record FreshSetConstruction(int newOrdinal, int constructorOrdinal, int storeOrdinal) {}

    /**
     * Ordinals of the iterator(), hasNext() and next() calls that a set fold may contain.
     */
    private record SetPlumbing(Set<Integer> callOrdinals) {}

    // Matches static methods that fill a fresh set from the equipment of one owner and return it.
    private static EquipmentLiftPlan.SetFold analyzeSetFold(MethodNode method, List<AbstractInsnNode> real) {
        if ((method.access & Opcodes.ACC_STATIC) == 0
                || !Type.getReturnType(method.desc).equals(Type.getObjectType("java/util/Set"))
                || !method.tryCatchBlocks.isEmpty()) {
            return null;
        }
        int returnLocal = -1;
        int returnLoadOrdinal = -1;
        int returns = 0;
        // Every ARETURN must return a local loaded just before it. The last one fixes returnLocal,
        // and a count other than one fails below.
        for (int index = 0; index < real.size(); index++) {
            if (real.get(index).getOpcode() != Opcodes.ARETURN) {
                continue;
            }
            returns++;
            if (index == 0 || !(real.get(index - 1) instanceof VarInsnNode load) || load.getOpcode() != Opcodes.ALOAD) {
                return null;
            }
            returnLocal = load.var;
            returnLoadOrdinal = index - 1;
        }
        FreshSetConstruction construction = freshSetConstruction(real, returnLocal);
        if (returns != 1 || returnLocal < 0 || construction == null) {
            return null;
        }
        SetPlumbing plumbing = setPlumbing(method, real, returnLocal);
        if (plumbing == null) {
            return null;
        }
        Set<Integer> allowedCalls = new HashSet<>(plumbing.callOrdinals());
        allowedCalls.add(construction.constructorOrdinal());
        Set<Integer> allowedAccumulatorLoads = new HashSet<>();
        allowedAccumulatorLoads.add(returnLoadOrdinal);
        int ownerLocal = -1;
        int reads = 0;
        for (int index = 0; index < real.size(); index++) {
            AbstractInsnNode instruction = real.get(index);
            if (!isEquipmentRead(instruction)) {
                continue;
            }
            // Each read must sit in the shape: ALOAD set, ALOAD owner, slot, read, static
            // ItemStack-to-Set mapper, addAll, POP. All reads must use the same owner local.
            if (!isSetAggregationChain(real, index, returnLocal)
                    || !(real.get(index - 2) instanceof VarInsnNode ownerLoad)
                    || ownerLoad.getOpcode() != Opcodes.ALOAD) {
                return null;
            }
            if (ownerLocal < 0) {
                ownerLocal = ownerLoad.var;
            } else if (ownerLocal != ownerLoad.var) {
                return null;
            }
            // Records the set load, the read, the mapper and addAll as expected, so the full scan
            // below can reject everything else.
            allowedAccumulatorLoads.add(index - 3);
            allowedCalls.add(index);
            allowedCalls.add(index + 1);
            allowedCalls.add(index + 2);
            reads++;
        }
        // A second pass over all instructions rejects side effects, array creation, throws and
        // subroutines, any NEW but the set's own, calls not recorded above, and any load or store
        // of the set other than those expected.
        for (int index = 0; index < real.size(); index++) {
            AbstractInsnNode instruction = real.get(index);
            int opcode = instruction.getOpcode();
            if (instruction instanceof InvokeDynamicInsnNode
                    || opcode == Opcodes.PUTSTATIC
                    || opcode == Opcodes.PUTFIELD
                    || opcode == Opcodes.MONITORENTER
                    || opcode == Opcodes.MONITOREXIT
                    || opcode == Opcodes.MULTIANEWARRAY
                    || opcode == Opcodes.NEWARRAY
                    || opcode == Opcodes.ANEWARRAY
                    || opcode == Opcodes.ATHROW
                    || opcode == Opcodes.JSR
                    || opcode == Opcodes.RET
                    || opcode >= Opcodes.IASTORE && opcode <= Opcodes.SASTORE) {
                return null;
            }
            if (opcode == Opcodes.NEW && index != construction.newOrdinal()) {
                return null;
            }
            if (instruction instanceof MethodInsnNode call && !allowedCalls.contains(index)) {
                return null;
            }
            if (instruction instanceof VarInsnNode variable
                    && variable.var == returnLocal
                    && variable.getOpcode() == Opcodes.ALOAD
                    && !allowedAccumulatorLoads.contains(index)) {
                return null;
            }
            if (instruction instanceof VarInsnNode variable
                    && variable.var == returnLocal
                    && variable.getOpcode() == Opcodes.ASTORE
                    && index != construction.storeOrdinal()) {
                return null;
            }
        }
        // Needs at least one read, and the owner must be a different local from the returned set.
        if (reads == 0 || ownerLocal < 0 || ownerLocal == returnLocal) {
            return null;
        }
        // Passes true because the method is static, so argument locals start at 0.
        Type ownerType = argumentTypeAtLocal(Type.getArgumentTypes(method.desc), ownerLocal, true);
        if (!isReferenceOwnerType(ownerType)) {
            return null;
        }
        return new EquipmentLiftPlan.SetFold(method.name, method.desc, fingerprint(method), ownerLocal);
    }

    /**
     * Finds the first NEW of HashSet or LinkedHashSet followed by DUP, the no-argument constructor
     * of the same class and an ASTORE into returnLocal.
     */
    private static FreshSetConstruction freshSetConstruction(List<AbstractInsnNode> real, int returnLocal) {
        for (int index = 0; index + 3 < real.size(); index++) {
            if (!(real.get(index) instanceof TypeInsnNode type)
                    || type.getOpcode() != Opcodes.NEW
                    || !type.desc.equals("java/util/HashSet") && !type.desc.equals("java/util/LinkedHashSet")
                    || real.get(index + 1).getOpcode() != Opcodes.DUP
                    || !(real.get(index + 2) instanceof MethodInsnNode constructor)
                    || constructor.getOpcode() != Opcodes.INVOKESPECIAL
                    || !constructor.owner.equals(type.desc)
                    || !constructor.name.equals("<init>")
                    || !constructor.desc.equals("()V")
                    || !(real.get(index + 3) instanceof VarInsnNode store)
                    || store.getOpcode() != Opcodes.ASTORE
                    || store.var != returnLocal) {
                continue;
            }
            return new FreshSetConstruction(index, index + 2, index + 3);
        }
        return null;
    }

    /**
     * Checks the seven instructions around a read, from the set load three before it to the POP
     * three after it, which drops the boolean addAll returns.
     */
    private static boolean isSetAggregationChain(List<AbstractInsnNode> real, int readOrdinal, int returnLocal) {
        if (readOrdinal < 3 || readOrdinal + 3 >= real.size()
                || !(real.get(readOrdinal - 3) instanceof VarInsnNode accumulator)
                || accumulator.getOpcode() != Opcodes.ALOAD
                || accumulator.var != returnLocal
                || !(real.get(readOrdinal - 2) instanceof VarInsnNode owner)
                || owner.getOpcode() != Opcodes.ALOAD
                || !isSlotProducer(real.get(readOrdinal - 1))
                || !(real.get(readOrdinal + 1) instanceof MethodInsnNode mapper)
                || !isStackToSetMapper(mapper)
                || !(real.get(readOrdinal + 2) instanceof MethodInsnNode addAll)
                || !isSetAddAll(addAll)) {
            return false;
        }
        return real.get(readOrdinal + 3).getOpcode() == Opcodes.POP;
    }

    /**
     * The slot may come from any reference local or from a static field typed EquipmentSlot.
     */
    private static boolean isSlotProducer(AbstractInsnNode instruction) {
        return instruction instanceof VarInsnNode variable && variable.getOpcode() == Opcodes.ALOAD
                || instruction instanceof FieldInsnNode field
                && field.getOpcode() == Opcodes.GETSTATIC
                && field.desc.equals(EQUIPMENT_SLOT);
    }

    private static boolean isStackToSetMapper(MethodInsnNode call) {
        return call.getOpcode() == Opcodes.INVOKESTATIC
                && call.desc.equals("(Lnet/minecraft/world/item/ItemStack;)Ljava/util/Set;");
    }

    /**
     * The receiver type is matched exactly as named at the call site; addAll called through
     * another collection type does not match.
     */
    private static boolean isSetAddAll(MethodInsnNode call) {
        if (!isInstanceCall(call) || !call.name.equals("addAll") || !call.desc.equals("(Ljava/util/Collection;)Z")) {
            return false;
        }
        return call.owner.equals("java/util/Collection")
                || call.owner.equals("java/util/Set")
                || call.owner.equals("java/util/AbstractCollection")
                || call.owner.equals("java/util/AbstractSet")
                || call.owner.equals("java/util/HashSet")
                || call.owner.equals("java/util/LinkedHashSet");
    }

    // Allows at most one iterator loop over equipment slots as the method's control flow.
    private static SetPlumbing setPlumbing(
            MethodNode method,
            List<AbstractInsnNode> real,
            int returnLocal
    ) {
        int iteratorLocal = -1;
        int iteratorCall = -1;
        Set<Integer> calls = new HashSet<>();
        int hasNextCalls = 0;
        int nextCalls = 0;
        for (int index = 0; index < real.size(); index++) {
            if (!(real.get(index) instanceof MethodInsnNode call) || !isIteratorFactory(call)) {
                continue;
            }
            // At most one iterator() call is allowed. It must be an instance call on a local that
            // is not the result set, with its result stored in a local.
            if (iteratorCall >= 0
                    || index == 0
                    || index + 1 >= real.size()
                    || !(real.get(index - 1) instanceof VarInsnNode source)
                    || source.getOpcode() != Opcodes.ALOAD
                    || source.var == returnLocal
                    || !(real.get(index + 1) instanceof VarInsnNode store)
                    || store.getOpcode() != Opcodes.ASTORE) {
                return null;
            }
            iteratorCall = index;
            iteratorLocal = store.var;
            calls.add(index);
        }
        for (int index = 0; index < real.size(); index++) {
            if (!(real.get(index) instanceof MethodInsnNode call)) {
                continue;
            }
            // hasNext must be called on the iterator local and followed by IFEQ, the loop exit.
            if (isIteratorHasNext(call)) {
                if (iteratorLocal < 0
                        || index == 0
                        || index + 1 >= real.size()
                        || !(real.get(index - 1) instanceof VarInsnNode load)
                        || load.getOpcode() != Opcodes.ALOAD
                        || load.var != iteratorLocal
                        || !(real.get(index + 1) instanceof JumpInsnNode exit)
                        || exit.getOpcode() != Opcodes.IFEQ) {
                    return null;
                }
                calls.add(index);
                hasNextCalls++;
            } else if (isIteratorNext(call)) {
                if (iteratorLocal < 0
                        || index == 0
                        || index + 2 >= real.size()
                        || !(real.get(index - 1) instanceof VarInsnNode load)
                        || load.getOpcode() != Opcodes.ALOAD
                        || load.var != iteratorLocal
                        || !(real.get(index + 1) instanceof TypeInsnNode cast)
                        || cast.getOpcode() != Opcodes.CHECKCAST
                        || !cast.desc.equals("net/minecraft/world/entity/EquipmentSlot")
                        || !(real.get(index + 2) instanceof VarInsnNode store)
                        || store.getOpcode() != Opcodes.ASTORE) {
                    return null;
                }
                calls.add(index);
                nextCalls++;
            }
        }
        // Without an iterator there may be no hasNext or next; with one, both must occur at least
        // once.
        if (iteratorCall < 0) {
            if (hasNextCalls != 0 || nextCalls != 0) {
                return null;
            }
        } else if (hasNextCalls == 0 || nextCalls == 0) {
            return null;
        }
        Map<LabelNode, Integer> targets = instructionIndices(method);
        // The only jumps allowed are a forward IFEQ right after hasNext and a backward GOTO to the
        // iterator load before hasNext. Without an iterator, any jump or switch fails, so the
        // method is straight-line code.
        for (int index = 0; index < real.size(); index++) {
            AbstractInsnNode instruction = real.get(index);
            if (instruction instanceof TableSwitchInsnNode
                    || instruction instanceof LookupSwitchInsnNode) {
                return null;
            }
            if (!(instruction instanceof JumpInsnNode jump)) {
                continue;
            }
            Integer target = targets.get(jump.label);
            if (target == null) {
                return null;
            }
            if (jump.getOpcode() == Opcodes.IFEQ) {
                if (index == 0
                        || !(real.get(index - 1) instanceof MethodInsnNode previous)
                        || !isIteratorHasNext(previous)
                        || target <= index) {
                    return null;
                }
            } else if (jump.getOpcode() == Opcodes.GOTO) {
                if (iteratorLocal < 0
                        || target >= index
                        || target + 1 >= real.size()
                        || !(real.get(target) instanceof VarInsnNode load)
                        || load.getOpcode() != Opcodes.ALOAD
                        || load.var != iteratorLocal
                        || !(real.get(target + 1) instanceof MethodInsnNode hasNext)
                        || !isIteratorHasNext(hasNext)) {
                    return null;
                }
            } else {
                return null;
            }
        }
        return new SetPlumbing(Set.copyOf(calls));
    }

    private static boolean isIteratorFactory(MethodInsnNode call) {
        // The owner must be Iterable, Collection, Set or List exactly as named at the call site.
        if (!isInstanceCall(call) || !call.name.equals("iterator") || !call.desc.equals("()Ljava/util/Iterator;")) {
            return false;
        }
        return call.owner.equals("java/lang/Iterable")
                || call.owner.equals("java/util/Collection")
                || call.owner.equals("java/util/Set")
                || call.owner.equals("java/util/List");
    }

    private static boolean isIteratorHasNext(MethodInsnNode call) {
        return isInstanceCall(call)
                && call.owner.equals("java/util/Iterator")
                && call.name.equals("hasNext")
                && call.desc.equals("()Z");
    }

    private static boolean isIteratorNext(MethodInsnNode call) {
        return isInstanceCall(call)
                && call.owner.equals("java/util/Iterator")
                && call.name.equals("next")
                && call.desc.equals("()Ljava/lang/Object;");
    }

    // Matches void methods that read one equipment stack into a local and then act on it.
    private static EquipmentLiftPlan.StackOperation analyzeStackOperation(
            ClassNode owner,
            MethodNode method,
            List<AbstractInsnNode> real
    ) {
        // Only void methods without handlers and with at least four real instructions qualify.
        if (!Type.getReturnType(method.desc).equals(Type.VOID_TYPE)
                || !method.tryCatchBlocks.isEmpty()
                || real.size() < 4) {
            return null;
        }
        int readOrdinal = -1;
        EquipmentLiftPlan.ReadSource source = null;
        int readCount = 0;
        for (int index = 0; index < real.size(); index++) {
            EquipmentLiftPlan.ReadSource candidate = equipmentReadSource(real, index);
            if (candidate == null) {
                continue;
            }
            readCount++;
            readOrdinal = index;
            source = candidate;
        }
        // Exactly one read, with a supported producer, whose result is stored by ASTORE right
        // after it; the store's local is the stack the tail operates on.
        if (readCount != 1
                || source == null
                || !isStackOperationReadProducer(real, readOrdinal, source)
                || readOrdinal + 2 >= real.size()
                || !(real.get(readOrdinal + 1) instanceof VarInsnNode stackStore)
                || stackStore.getOpcode() != Opcodes.ASTORE) {
            return null;
        }
        int bodyStart = readOrdinal + 2;
        int returnOrdinal = -1;
        int returns = 0;
        // Counts returns from the body start on. There must be one, a plain RETURN, as the last
        // real instruction, with at least one instruction before it.
        for (int index = bodyStart; index < real.size(); index++) {
            int opcode = real.get(index).getOpcode();
            if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
                returns++;
                returnOrdinal = index;
            }
        }
        if (returns != 1
                || returnOrdinal != real.size() - 1
                || real.get(returnOrdinal).getOpcode() != Opcodes.RETURN
                || bodyStart >= returnOrdinal) {
            return null;
        }
        Map<LabelNode, Integer> targets = instructionIndices(method);
        // The tail may only branch within bodyStart..returnOrdinal, backward jumps included. No
        // jump from outside may land between the stack store and the instruction before the
        // return.
        if (hasUnsafeStackTailControlFlow(real, targets, bodyStart, returnOrdinal)
                || hasExternalEntry(method, targets, readOrdinal + 1, returnOrdinal - 1)) {
            return null;
        }
        Frame<BasicValue>[] frames;
        try {
            // The taint interpreter marks the value the read returns and everything computed from
            // it, so each tail effect can be traced back to the stack.
            frames = new Analyzer<>(new EquipmentTaintInterpreter(real.get(readOrdinal)))
                    .analyze(owner.name, method);
        } catch (AnalyzerException | RuntimeException exception) {
            return null;
        }
        if (!hasOnlyStackDerivedPublishedEffects(
                method, real, frames, bodyStart, returnOrdinal, stackStore.var)) {
            return null;
        }
        List<EquipmentLiftPlan.Capture> captures = stackOperationCaptures(
                method, real, frames, bodyStart, returnOrdinal, stackStore.var);
        if (captures == null) {
            return null;
        }
        return new EquipmentLiftPlan.StackOperation(
                method.name,
                method.desc,
                fingerprint(method),
                source,
                readOrdinal,
                stackStore.var,
                bodyStart,
                returnOrdinal,
                captures);
    }

    /**
     * Entity-slot reads need the usual receiver and slot producers. Inventory.getItem and getArmor
     * reads only need to be instance calls, with no check on where their receiver or index come
     * from. Reads from the armor list are rejected.
     */
    private static boolean isStackOperationReadProducer(
            List<AbstractInsnNode> real,
            int producer,
            EquipmentLiftPlan.ReadSource source
    ) {
        if (source == EquipmentLiftPlan.ReadSource.ENTITY_SLOT) {
            return isDirectReadProducer(real, producer, source);
        }
        if (source != EquipmentLiftPlan.ReadSource.INVENTORY_GET_ITEM
                && source != EquipmentLiftPlan.ReadSource.INVENTORY_GET_ARMOR) {
            return false;
        }
        if (producer < 0 || producer >= real.size()
                || !(real.get(producer) instanceof MethodInsnNode read)
                || !isInstanceCall(read)) {
            return false;
        }
        if (source == EquipmentLiftPlan.ReadSource.INVENTORY_GET_ITEM) {
            return read.owner.equals(INVENTORY)
                    && read.name.equals("getItem")
                    && read.desc.equals("(I)Lnet/minecraft/world/item/ItemStack;");
        }
        return read.name.equals("getArmor") && read.desc.equals("(I)Lnet/minecraft/world/item/ItemStack;");
    }

    /**
     * Any return, throw, subroutine or monitor before the final return, or any jump or switch case
     * landing outside bodyStart..returnOrdinal, marks the tail unsafe.
     */
    private static boolean hasUnsafeStackTailControlFlow(
            List<AbstractInsnNode> real,
            Map<LabelNode, Integer> targets,
            int bodyStart,
            int returnOrdinal
    ) {
        for (int index = bodyStart; index < returnOrdinal; index++) {
            AbstractInsnNode instruction = real.get(index);
            int opcode = instruction.getOpcode();
            if (opcode == Opcodes.IRETURN
                    || opcode == Opcodes.LRETURN
                    || opcode == Opcodes.FRETURN
                    || opcode == Opcodes.DRETURN
                    || opcode == Opcodes.ARETURN
                    || opcode == Opcodes.RETURN
                    || opcode == Opcodes.ATHROW
                    || opcode == Opcodes.JSR
                    || opcode == Opcodes.RET
                    || opcode == Opcodes.MONITORENTER
                    || opcode == Opcodes.MONITOREXIT) return true;
            if (instruction instanceof JumpInsnNode jump
                    && !isTailTarget(targets.get(jump.label), bodyStart, returnOrdinal)) {
                return true;
            }
            if (instruction instanceof TableSwitchInsnNode table
                    && !allTailTargets(table.dflt, table.labels, targets, bodyStart, returnOrdinal)) {
                return true;
            }
            if (instruction instanceof LookupSwitchInsnNode lookup
                    && !allTailTargets(lookup.dflt, lookup.labels, targets, bodyStart, returnOrdinal)) {
                return true;
            }
        }
        return false;
    }

    private static boolean allTailTargets(
            LabelNode defaultTarget,
            List<LabelNode> caseTargets,
            Map<LabelNode, Integer> targets,
            int bodyStart,
            int returnOrdinal
    ) {
        if (!isTailTarget(targets.get(defaultTarget), bodyStart, returnOrdinal)) {
            return false;
        }
        for (LabelNode target : caseTargets) {
            if (!isTailTarget(targets.get(target), bodyStart, returnOrdinal)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The return ordinal itself is a valid target, so branches to the final RETURN are allowed.
     */
    private static boolean isTailTarget(Integer target, int bodyStart, int returnOrdinal) {
        return target != null && target >= bodyStart && target <= returnOrdinal;
    }

    // Requires every side effect in the tail to be fed by the selected stack.
    private static boolean hasOnlyStackDerivedPublishedEffects(
            MethodNode method,
            List<AbstractInsnNode> real,
            Frame<BasicValue>[] frames,
            int bodyStart,
            int returnOrdinal,
            int stackLocal
    ) {
        Map<AbstractInsnNode, Integer> rawIndices = rawInstructionIndices(method);
        Frame<BasicValue> entry = frameAt(frames, rawIndices, real.get(bodyStart));
        if (entry == null || stackLocal < 0 || stackLocal >= entry.getLocals()) {
            return false;
        }
        // At the tail entry, the stored local must be tainted and typed exactly as ItemStack.
        BasicValue selected = entry.getLocal(stackLocal);
        if (!isTainted(selected)
                || selected.getType() == null
                || !selected.getType().equals(Type.getObjectType(ITEM_STACK))) {
            return false;
        }
        int publishedEffects = 0;
        for (int index = bodyStart; index < returnOrdinal; index++) {
            AbstractInsnNode instruction = real.get(index);
            Frame<BasicValue> frame = frameAt(frames, rawIndices, instruction);
            if (frame == null) {
                return false;
            }
            // invokedynamic is allowed only as a lambda passed at once to a call on a tainted
            // receiver.
            if (instruction instanceof InvokeDynamicInsnNode dynamic) {
                if (!isImmediateProviderScopedLambda(
                        real, frames, rawIndices, index, returnOrdinal, frame, dynamic)) {
                    return false;
                }
                continue;
            }
            if (instruction instanceof MethodInsnNode call) {
                Type[] arguments = Type.getArgumentTypes(call.desc);
                int consumed = arguments.length + (call.getOpcode() == Opcodes.INVOKESTATIC ? 0 : 1);
                boolean tainted = consumedStackHasTaint(frame, consumed);
                Type result = Type.getReturnType(call.desc);
                // A void call must consume a tainted value, unless it is a CallbackInfo cancel or
                // a constant setReturnValue. A static void call that gets a tainted reference as
                // an argument is rejected.
                if (result.equals(Type.VOID_TYPE)) {
                    if (!tainted) {
                        if (isIdempotentMixinCallbackSink(real, index, call)) {
                            publishedEffects++;
                            continue;
                        }
                        return false;
                    }
                    if (selectedReferenceEscapesThroughStaticCall(frame, call, arguments)) {
                        return false;
                    }
                    publishedEffects++;
                    continue;
                }
                // A non-void call must consume taint, unless it is a level() getter or primitive
                // boxing. Its result counts as a published effect only when it is popped at once
                // and the call was tainted.
                if (!tainted && !isContextAccessor(call) && !isPurePrimitiveBoxing(call)) {
                    return false;
                }
                if (!result.equals(Type.VOID_TYPE)
                        && index + 1 < returnOrdinal
                        && (real.get(index + 1).getOpcode() == Opcodes.POP
                        || real.get(index + 1).getOpcode() == Opcodes.POP2)) {
                    if (!tainted) {
                        return false;
                    }
                    publishedEffects++;
                }
                continue;
            }
            // Array stores consume three stack values, PUTFIELD two and PUTSTATIC one. Each store
            // must involve a tainted value and must not move a tainted reference into untainted
            // storage.
            int consumed = switch (instruction.getOpcode()) {
                case Opcodes.IASTORE, Opcodes.LASTORE, Opcodes.FASTORE, Opcodes.DASTORE,
                        Opcodes.AASTORE, Opcodes.BASTORE, Opcodes.CASTORE, Opcodes.SASTORE -> 3;
                case Opcodes.PUTFIELD -> 2;
                case Opcodes.PUTSTATIC -> 1;
                default -> 0;
            };
            if (consumed > 0) {
                if (!consumedStackHasTaint(frame, consumed)
                        || selectedReferenceEscapesThroughStore(instruction, frame)) {
                    return false;
                }
                publishedEffects++;
            }
        }
        // A tail with no published effect is rejected, because it would do nothing observable with
        // the stack.
        return publishedEffects > 0;
    }

    /**
     * Where an armor iteration's collection comes from: the ordinal range that produces it, the
     * owner local (-1 if not found), and the slot order packed as iterationSource builds it.
     */
    private record IterationSource(EquipmentLiftPlan.IterationSource source, int operandOrdinal, int resultOrdinal,
                                   int ownerLocal, int packedArmorSlots) {
    }

    /**
     * The local that holds the collection (-1 when iterator() is called on it directly), the
     * ASTORE of the iterator, and the ordinal of the loop header.
     */
    private record IterationPrefix(int collectionLocal, VarInsnNode iteratorStore, int headerOrdinal) {
    }

    // Analyzer value that remembers whether it derives from the selected stack.
    private static final class TaintValue extends BasicValue {
        private final boolean tainted;

        private TaintValue(Type type, boolean tainted) {
            super(type);
            this.tainted = tainted;
        }

        private boolean tainted() {
            return this.tainted;
        }

        /**
         * Equality includes the taint flag, so ASM's frame merge sees a change when taint first
         * reaches a value and analyses that code again.
         */
        @Override
        public boolean equals(Object other) {
            return other instanceof TaintValue value && this.tainted == value.tainted
                    && super.equals(other);
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + Boolean.hashCode(this.tainted);
        }
    }

    /**
     * Accepts CallbackInfo.cancel() and CallbackInfoReturnable.setReturnValue called just after
     * Boolean.valueOf of ICONST_0 or ICONST_1. These are the only untainted void calls the tail
     * may make.
     */
    private static boolean isIdempotentMixinCallbackSink(List<AbstractInsnNode> real, int callOrdinal,
            MethodInsnNode call) {
        if (!isInstanceCall(call)) {
            return false;
        }
        if (call.owner.equals("org/spongepowered/asm/mixin/injection/callback/CallbackInfo")
                && call.name.equals("cancel") && call.desc.equals("()V")) {
            return true;
        }
        if (!call.owner.equals("org/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable")
                || !call.name.equals("setReturnValue") || !call.desc.equals("(Ljava/lang/Object;)V")
                || callOrdinal < 2 || !(real.get(callOrdinal - 1) instanceof MethodInsnNode boxing)
                || !(boxing.owner.equals("java/lang/Boolean") && boxing.name.equals("valueOf")
                && boxing.desc.equals("(Z)Ljava/lang/Boolean;"))) {
            return false;
        }
        int constant = real.get(callOrdinal - 2).getOpcode();
        return constant == Opcodes.ICONST_0 || constant == Opcodes.ICONST_1;
    }

    /**
     * Accepts only the static valueOf overload taking the matching primitive on each wrapper
     * class.
     */
    private static boolean isPurePrimitiveBoxing(MethodInsnNode call) {
        if (call.getOpcode() != Opcodes.INVOKESTATIC || !call.name.equals("valueOf")) {
            return false;
        }
        return switch (call.owner) {
            case "java/lang/Boolean" -> call.desc.equals("(Z)Ljava/lang/Boolean;");
            case "java/lang/Byte" -> call.desc.equals("(B)Ljava/lang/Byte;");
            case "java/lang/Short" -> call.desc.equals("(S)Ljava/lang/Short;");
            case "java/lang/Integer" -> call.desc.equals("(I)Ljava/lang/Integer;");
            case "java/lang/Long" -> call.desc.equals("(J)Ljava/lang/Long;");
            case "java/lang/Float" -> call.desc.equals("(F)Ljava/lang/Float;");
            case "java/lang/Double" -> call.desc.equals("(D)Ljava/lang/Double;");
            case "java/lang/Character" -> call.desc.equals("(C)Ljava/lang/Character;");
            default -> false;
        };
    }

    /**
     * Accepts a no-argument instance level() returning Level on any owner under net/minecraft/.
     */
    private static boolean isContextAccessor(MethodInsnNode call) {
        Type result = Type.getReturnType(call.desc);
        return isInstanceCall(call) && Type.getArgumentTypes(call.desc).length == 0
                && call.owner.startsWith("net/minecraft/") && call.name.equals("level")
                && result.equals(Type.getObjectType("net/minecraft/world/level/Level"));
    }

    /**
     * A LambdaMetafactory invokedynamic is accepted only when it captures at least one tainted
     * value and the next instruction is a void instance call. In that call's frame, its receiver
     * and its last argument, the lambda, must both be tainted.
     */
    private static boolean isImmediateProviderScopedLambda(List<AbstractInsnNode> real,
            Frame<BasicValue>[] frames, Map<AbstractInsnNode, Integer> rawIndices, int ordinal,
            int returnOrdinal, Frame<BasicValue> frame, InvokeDynamicInsnNode dynamic) {
        if (ordinal + 1 >= returnOrdinal || dynamic.bsm.getTag() != Opcodes.H_INVOKESTATIC
                || !dynamic.bsm.getOwner().equals("java/lang/invoke/LambdaMetafactory")
                || !dynamic.bsm.getName().equals("metafactory")
                || Type.getReturnType(dynamic.desc).getSort() != Type.OBJECT
                || !consumedStackHasTaint(frame, Type.getArgumentTypes(dynamic.desc).length)
                || !(real.get(ordinal + 1) instanceof MethodInsnNode consumer)
                || !(isInstanceCall(consumer)
                && Type.getReturnType(consumer.desc).equals(Type.VOID_TYPE))) {
            return false;
        }
        Frame<BasicValue> consumerFrame = frameAt(frames, rawIndices, consumer);
        int consumed = Type.getArgumentTypes(consumer.desc).length + 1;
        if (consumerFrame == null || consumerFrame.getStackSize() < consumed) {
            return false;
        }
        BasicValue receiver = stackValue(consumerFrame, Type.getArgumentTypes(consumer.desc).length);
        BasicValue lambda = stackValue(consumerFrame, 0);
        return isTainted(receiver) && isTainted(lambda);
    }

    /**
     * Only static calls are checked. The result is true when any argument position holds a tainted
     * object or array.
     */
    private static boolean selectedReferenceEscapesThroughStaticCall(Frame<BasicValue> frame,
            MethodInsnNode call, Type[] arguments) {
        if (call.getOpcode() != Opcodes.INVOKESTATIC) {
            return false;
        }
        for (int argument = 0; argument < arguments.length; argument++) {
            int offset = arguments.length - 1 - argument;
            BasicValue value = stackValue(frame, offset);
            if (isTaintedReference(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * PUTSTATIC of a tainted reference escapes. PUTFIELD and AASTORE escape only when the tainted
     * reference is stored into an untainted receiver or array.
     */
    private static boolean selectedReferenceEscapesThroughStore(AbstractInsnNode instruction,
            Frame<BasicValue> frame) {
        int opcode = instruction.getOpcode();
        if (opcode == Opcodes.PUTSTATIC) {
            return isTaintedReference(stackValue(frame, 0));
        }
        if (opcode == Opcodes.PUTFIELD) {
            BasicValue value = stackValue(frame, 0);
            BasicValue receiver = stackValue(frame, 1);
            return isTaintedReference(value) && !isTainted(receiver);
        }
        if (opcode == Opcodes.AASTORE) {
            BasicValue value = stackValue(frame, 0);
            BasicValue array = stackValue(frame, 2);
            return isTaintedReference(value) && !isTainted(array);
        }
        return false;
    }

    /**
     * Offset 0 is the top of the stack; an offset below the bottom gives null.
     */
    private static BasicValue stackValue(Frame<BasicValue> frame, int offsetFromTop) {
        int index = frame.getStackSize() - 1 - offsetFromTop;
        return index < 0 ? null : frame.getStack(index);
    }

    private static boolean isTaintedReference(BasicValue value) {
        if (!isTainted(value) || value.getType() == null) {
            return false;
        }
        int sort = value.getType().getSort();
        return sort == Type.OBJECT || sort == Type.ARRAY;
    }

    /**
     * Checks the top consumed values. Zero consumed, or a stack shallower than that, counts as
     * untainted, so a no-argument static call is never tainted.
     */
    private static boolean consumedStackHasTaint(Frame<BasicValue> frame, int consumed) {
        if (consumed < 1 || frame.getStackSize() < consumed) {
            return false;
        }
        for (int offset = 0; offset < consumed; offset++) {
            if (isTainted(frame.getStack(frame.getStackSize() - 1 - offset))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isTainted(BasicValue value) {
        return value instanceof TaintValue taint && taint.tainted();
    }

    /**
     * Collects live-in locals the tail reads, keyed by local. The stack local may only be loaded
     * with ALOAD and is never captured; any other use of it fails the capture.
     */
    private static List<EquipmentLiftPlan.Capture> stackOperationCaptures(MethodNode method,
            List<AbstractInsnNode> real, Frame<BasicValue>[] frames, int bodyStart, int returnOrdinal,
            int stackLocal) {
        Map<AbstractInsnNode, Integer> rawIndices = rawInstructionIndices(method);
        Frame<BasicValue> entry = frameAt(frames, rawIndices, real.get(bodyStart));
        if (entry == null) {
            return null;
        }
        Map<Integer, EquipmentLiftPlan.Capture> captures = new LinkedHashMap<>();
        for (int index = bodyStart; index < returnOrdinal; index++) {
            AbstractInsnNode instruction = real.get(index);
            int local;
            int opcode;
            if (instruction instanceof VarInsnNode variable && isLocalLoad(variable.getOpcode())) {
                local = variable.var;
                opcode = variable.getOpcode();
            } else if (instruction instanceof IincInsnNode increment) {
                local = increment.var;
                opcode = Opcodes.IINC;
            } else {
                continue;
            }
            if (local == stackLocal) {
                if (opcode != Opcodes.ALOAD) {
                    return null;
                }
                continue;
            }
            if (!hasLiveInValue(entry, local)) {
                continue;
            }
            EquipmentLiftPlan.Capture capture = liveInCapture(entry, local, opcode);
            if (capture == null) {
                return null;
            }
            EquipmentLiftPlan.Capture previous = captures.putIfAbsent(local, capture);
            if (previous != null && !previous.equals(capture)) {
                return null;
            }
        }
        return List.copyOf(captures.values());
    }

    /**
     * Indexes every node, labels and line numbers included, in the same order as the frame array
     * Analyzer.analyze returns.
     */
    private static Map<AbstractInsnNode, Integer> rawInstructionIndices(MethodNode method) {
        Map<AbstractInsnNode, Integer> result = new IdentityHashMap<>();
        int index = 0;
        for (AbstractInsnNode instruction : method.instructions) {
            result.put(instruction, index++);
        }
        return result;
    }

    /**
     * Returns null when the node is unknown or its frame is null, which Analyzer leaves for
     * unreachable code.
     */
    private static Frame<BasicValue> frameAt(Frame<BasicValue>[] frames,
            Map<AbstractInsnNode, Integer> rawIndices, AbstractInsnNode instruction) {
        Integer index = rawIndices.get(instruction);
        return index == null || index < 0 || index >= frames.length ? null : frames[index];
    }

    /**
     * Matches a static boolean method that reads Inventory.armor once, iterates it with an
     * iterator, increments one counter by positive constants in the loop, and compares that
     * counter with another int after the loop to return a constant true or false. No other
     * equipment read and no getArmorSlots call may appear.
     */
    private static EquipmentLiftPlan.ArmorColumnIteration analyzeArmorColumnIteration(ClassNode owner,
            MethodNode method, List<AbstractInsnNode> real) {
        if ((method.access & Opcodes.ACC_STATIC) == 0
                || (method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0
                || !Type.getReturnType(method.desc).equals(Type.BOOLEAN_TYPE)
                || method.visibleAnnotations != null || method.invisibleAnnotations != null
                || !method.tryCatchBlocks.isEmpty() || real.isEmpty()
                || real.getLast().getOpcode() != Opcodes.IRETURN) {
            return null;
        }
        int sourceOrdinal = -1;
        for (int index = 0; index < real.size(); index++) {
            AbstractInsnNode instruction = real.get(index);
            // A second read of the armor field rejects the method, so the iteration is the
            // method's only armor access.
            if (instruction instanceof FieldInsnNode field && isInventoryArmorField(field)
                    && field.owner.equals(INVENTORY)) {
                if (sourceOrdinal >= 0) {
                    return null;
                }
                sourceOrdinal = index;
                continue;
            }
            if (equipmentReadSource(real, index) != null
                    || (instruction instanceof MethodInsnNode call
                    && (call.name.equals("getArmorSlots")
                    && call.desc.equals("()Ljava/lang/Iterable;")))) {
                return null;
            }
        }
        if (sourceOrdinal < 0) {
            return null;
        }
        IterationSource source = iterationSource(real, sourceOrdinal);
        if (source == null
                || source.source() != EquipmentLiftPlan.IterationSource.INVENTORY_ARMOR_LIST
                || source.resultOrdinal() + 1 >= real.size()) {
            return null;
        }
        IterationPrefix prefix = iterationPrefix(real, source.resultOrdinal());
        if (prefix == null) {
            return null;
        }
        int header = prefix.headerOrdinal();
        // Expected loop header: iterator.hasNext() check followed by iterator.next().
        if (header + 5 >= real.size()
                || !(real.get(header) instanceof VarInsnNode iteratorLoad)
                || iteratorLoad.getOpcode() != Opcodes.ALOAD
                || iteratorLoad.var != prefix.iteratorStore().var
                || !isIteratorHasNext(real.get(header + 1))
                || !(real.get(header + 2) instanceof JumpInsnNode exitJump)
                || exitJump.getOpcode() != Opcodes.IFEQ
                || !(real.get(header + 3) instanceof VarInsnNode nextReceiver)
                || nextReceiver.getOpcode() != Opcodes.ALOAD
                || nextReceiver.var != prefix.iteratorStore().var
                || !isIteratorNext(real.get(header + 4))) {
            return null;
        }
        int stackStoreOrdinal = header + 5;
        if (real.get(stackStoreOrdinal) instanceof TypeInsnNode cast
                && cast.getOpcode() == Opcodes.CHECKCAST && cast.desc.equals(ITEM_STACK)) {
            stackStoreOrdinal++;
        }
        if (stackStoreOrdinal >= real.size()
                || !(real.get(stackStoreOrdinal) instanceof VarInsnNode stackStore)
                || stackStore.getOpcode() != Opcodes.ASTORE) {
            return null;
        }
        Map<LabelNode, Integer> targets = instructionIndices(method);
        Integer exitOrdinal = targets.get(exitJump.label);
        int returnOrdinal = real.size() - 1;
        // The loop exit must lie after the stack store and before the final IRETURN.
        if (exitOrdinal == null || exitOrdinal <= stackStoreOrdinal || exitOrdinal >= returnOrdinal) {
            return null;
        }
        int bodyStart = stackStoreOrdinal + 1;
        int backEdge = findIteratorBackEdge(real, targets, bodyStart, exitOrdinal, header);
        int tailStart = source.resultOrdinal() + 1;
        // The single back edge must sit right before the exit, the body may not leave the loop
        // early, the tail must have no outside entry, and some local written in the loop must be
        // read after it.
        if (backEdge < bodyStart
                || !hasSingleTerminalIteratorBackEdge(real, targets, bodyStart, exitOrdinal, header,
                backEdge)
                || hasUnsafeIterationControlFlow(real, targets, bodyStart, backEdge, header)
                || hasExternalEntry(method, targets, tailStart, returnOrdinal)
                || hasUnsafeStackTailControlFlow(real, targets, tailStart, returnOrdinal)
                || !hasEscapingIterationLocalWrite(real, targets, tailStart, backEdge, exitOrdinal)) {
            return null;
        }
        int counterLocal = positiveEscapingCounter(real, targets, bodyStart, backEdge, exitOrdinal,
                returnOrdinal);
        // The written local that escapes must be a counter that only grows, compared so that a
        // larger count gives true, with only read-only calls from the armor field to the return.
        if (counterLocal < 0
                || !isPositiveCounterResult(real, targets, exitOrdinal, returnOrdinal, counterLocal)
                || !hasOnlyReadOnlyArmorAggregateOperations(real, tailStart, returnOrdinal)) {
            return null;
        }
        List<EquipmentLiftPlan.Capture> captures = armorColumnTailCaptures(owner, method, real,
                tailStart, returnOrdinal);
        // The counter must be captured as an int at the tail entry, which means it holds a value
        // before the armor field is read.
        if (captures == null || captures.stream().noneMatch(capture -> capture.local() == counterLocal
                && capture.descriptor().equals("I"))) {
            return null;
        }
        return new EquipmentLiftPlan.ArmorColumnIteration(method.name, method.desc, fingerprint(method),
                source.source(), source.operandOrdinal(), source.resultOrdinal(), "Lnet/minecraft/core/NonNullList;",
                tailStart, returnOrdinal, captures);
    }

    /**
     * Exactly one jump back to the header is allowed, and it must be a GOTO placed immediately
     * before the exit ordinal.
     */
    private static boolean hasSingleTerminalIteratorBackEdge(List<AbstractInsnNode> real,
            Map<LabelNode, Integer> targets, int bodyStart, int exitOrdinal, int header, int backEdge) {
        if (backEdge != exitOrdinal - 1) {
            return false;
        }
        int matches = 0;
        for (int index = bodyStart; index < exitOrdinal; index++) {
            if (!(real.get(index) instanceof JumpInsnNode jump)
                    || !Integer.valueOf(header).equals(targets.get(jump.label))) {
                continue;
            }
            matches++;
            if (index != backEdge || jump.getOpcode() != Opcodes.GOTO) {
                return false;
            }
        }
        return matches == 1;
    }

    /**
     * Among locals written in the loop body, exactly one may be read after the exit before being
     * overwritten. It must be updated only by a positive IINC or by ISTORE of itself plus a
     * positive constant in either order, and read in the body only inside such an update. Example:
     * ILOAD 4, ICONST_1, IADD, ISTORE 4 is accepted; ICONST_1, ISTORE 4 is not.
     */
    private static int positiveEscapingCounter(List<AbstractInsnNode> real,
            Map<LabelNode, Integer> targets, int bodyStart, int backEdge, int exitOrdinal,
            int returnOrdinal) {
        Set<Integer> written = new HashSet<>();
        for (int index = bodyStart; index < backEdge; index++) {
            AbstractInsnNode instruction = real.get(index);
            if (instruction instanceof IincInsnNode increment) {
                written.add(increment.var);
            } else if (instruction instanceof VarInsnNode variable && isLocalStore(variable.getOpcode())) {
                written.add(variable.var);
            }
        }
        // The liveness window runs from the exit through the return, so only locals the result
        // depends on remain.
        written.removeIf(local -> !localReadBeforeOverwrite(real, targets, exitOrdinal, returnOrdinal + 1,
                local));
        if (written.size() != 1) {
            return -1;
        }
        int counter = written.iterator().next();
        Set<Integer> permittedLoads = new HashSet<>();
        boolean updated = false;
        for (int index = bodyStart; index < backEdge; index++) {
            AbstractInsnNode instruction = real.get(index);
            if (instruction instanceof IincInsnNode increment && increment.var == counter) {
                if (increment.incr <= 0) {
                    return -1;
                }
                updated = true;
                continue;
            }
            if (!(instruction instanceof VarInsnNode variable && variable.var == counter
                    && isLocalStore(variable.getOpcode()))) {
                continue;
            }
            // Only "counter = counter + c" or "counter = c + counter" with a positive constant is accepted.
            if (variable.getOpcode() != Opcodes.ISTORE || index < bodyStart + 3
                    || real.get(index - 1).getOpcode() != Opcodes.IADD) {
                return -1;
            }
            AbstractInsnNode first = real.get(index - 3);
            AbstractInsnNode second = real.get(index - 2);
            Integer firstConstant = intConstant(first);
            Integer secondConstant = intConstant(second);
            if (first instanceof VarInsnNode load && load.getOpcode() == Opcodes.ILOAD
                    && load.var == counter && secondConstant != null && secondConstant > 0) {
                permittedLoads.add(index - 3);
            } else if (firstConstant != null && firstConstant > 0
                    && second instanceof VarInsnNode load
                    && load.getOpcode() == Opcodes.ILOAD && load.var == counter) {
                permittedLoads.add(index - 2);
            } else {
                return -1;
            }
            updated = true;
        }
        if (!updated) {
            return -1;
        }
        for (int index = bodyStart; index < backEdge; index++) {
            if (real.get(index) instanceof VarInsnNode variable
                    && variable.var == counter && isLocalLoad(variable.getOpcode())
                    && !permittedLoads.contains(index)) {
                return -1;
            }
        }
        return counter;
    }

    /**
     * After the exit, expects ILOAD, ILOAD and an int comparison jump, with exactly one of the
     * loads being the counter. The taken and fall-through paths must push different constants that
     * reach the return. The result must be true exactly when the counter is the larger side.
     * Example: ILOAD counter, ILOAD limit, IF_ICMPGE to ICONST_1 is accepted; IF_ICMPLT to
     * ICONST_1 is not.
     */
    private static boolean isPositiveCounterResult(List<AbstractInsnNode> real,
            Map<LabelNode, Integer> targets, int exitOrdinal, int returnOrdinal, int counterLocal) {
        if (exitOrdinal + 2 >= returnOrdinal
                || !(real.get(exitOrdinal) instanceof VarInsnNode firstLoad)
                || firstLoad.getOpcode() != Opcodes.ILOAD
                || !(real.get(exitOrdinal + 1) instanceof VarInsnNode secondLoad)
                || secondLoad.getOpcode() != Opcodes.ILOAD
                || !(real.get(exitOrdinal + 2) instanceof JumpInsnNode comparison)) {
            return false;
        }
        boolean counterFirst = firstLoad.var == counterLocal;
        boolean counterSecond = secondLoad.var == counterLocal;
        if (counterFirst == counterSecond) {
            return false;
        }
        Integer target = targets.get(comparison.label);
        Boolean targetResult = target == null ? null
                : constantBooleanPath(real, targets, target, returnOrdinal);
        Boolean fallthroughResult = constantBooleanPath(real, targets, exitOrdinal + 3,
                returnOrdinal);
        if (targetResult == null || fallthroughResult == null || targetResult.equals(fallthroughResult)) {
            return false;
        }
        boolean trueWhenBranchTaken = targetResult;
        int opcode = comparison.getOpcode();
        if (counterFirst) {
            return trueWhenBranchTaken
                    ? opcode == Opcodes.IF_ICMPGT || opcode == Opcodes.IF_ICMPGE
                    : opcode == Opcodes.IF_ICMPLT || opcode == Opcodes.IF_ICMPLE;
        }
        return trueWhenBranchTaken
                ? opcode == Opcodes.IF_ICMPLT || opcode == Opcodes.IF_ICMPLE
                : opcode == Opcodes.IF_ICMPGT || opcode == Opcodes.IF_ICMPGE;
    }

    // Returns the boolean constant pushed at start if it flows straight to the method's return, otherwise null.
    private static Boolean constantBooleanPath(List<AbstractInsnNode> real,
            Map<LabelNode, Integer> targets, int start, int returnOrdinal) {
        if (start < 0 || start + 1 >= real.size()) {
            return null;
        }
        int constant = real.get(start).getOpcode();
        if (constant != Opcodes.ICONST_0 && constant != Opcodes.ICONST_1) {
            return null;
        }
        AbstractInsnNode next = real.get(start + 1);
        boolean reachesReturn = start + 1 == returnOrdinal && next.getOpcode() == Opcodes.IRETURN;
        if (!reachesReturn && next instanceof JumpInsnNode jump && jump.getOpcode() == Opcodes.GOTO) {
            reachesReturn = Integer.valueOf(returnOrdinal).equals(targets.get(jump.label));
        }
        return reachesReturn ? constant == Opcodes.ICONST_1 : null;
    }

    /**
     * Scans from the tail start to the return inclusive. It rejects invokedynamic, any field
     * access, arrays, switches, NEW and other type instructions except CHECKCAST and INSTANCEOF,
     * throws, monitors, and any call not on the read-only list. The armor field read itself comes
     * just before the tail start.
     */
    private static boolean hasOnlyReadOnlyArmorAggregateOperations(List<AbstractInsnNode> real, int tailStart,
                                                                   int returnOrdinal) {
        for (int index = tailStart; index <= returnOrdinal; index++) {
            AbstractInsnNode instruction = real.get(index);
            if (instruction instanceof InvokeDynamicInsnNode ||
                instruction instanceof MultiANewArrayInsnNode ||
                instruction instanceof TableSwitchInsnNode ||
                instruction instanceof LookupSwitchInsnNode ||
                instruction instanceof FieldInsnNode) return false;
            if (instruction instanceof MethodInsnNode call && !isReadOnlyArmorAggregateCall(call)) return false;
            if (instruction instanceof TypeInsnNode type &&
                type.getOpcode() != Opcodes.CHECKCAST && type.getOpcode() != Opcodes.INSTANCEOF) return false;
            if (instruction instanceof IntInsnNode integer &&
                integer.getOpcode() != Opcodes.BIPUSH && integer.getOpcode() != Opcodes.SIPUSH) return false;
            int opcode = instruction.getOpcode();
            if (opcode == Opcodes.ATHROW || opcode == Opcodes.MONITORENTER || opcode == Opcodes.MONITOREXIT ||
                opcode == Opcodes.NEWARRAY ||
                opcode == Opcodes.IASTORE || opcode == Opcodes.LASTORE || opcode == Opcodes.FASTORE ||
                opcode == Opcodes.DASTORE || opcode == Opcodes.AASTORE || opcode == Opcodes.BASTORE ||
                opcode == Opcodes.CASTORE || opcode == Opcodes.SASTORE) return false;
        }
        return true;
    }

    /**
     * Allows only instance calls that return a value: NonNullList.iterator, Iterator hasNext and
     * next, a few ItemStack queries, the ArmorItem material, type and slot getters, and Holder
     * value and is. Owners are matched exactly as named at the call site.
     */
    private static boolean isReadOnlyArmorAggregateCall(MethodInsnNode call) {
        if (call.getOpcode() == Opcodes.INVOKESTATIC || Type.getReturnType(call.desc).equals(Type.VOID_TYPE)) return false;
        if (call.owner.equals("net/minecraft/core/NonNullList") && call.name.equals("iterator") &&
            call.desc.equals("()Ljava/util/Iterator;")) return true;
        if (isIteratorHasNext(call) || isIteratorNext(call)) return true;
        if (call.owner.equals(ITEM_STACK)) {
            return call.name.equals("isEmpty") && call.desc.equals("()Z") ||
                call.name.equals("getItem") && call.desc.equals("()Lnet/minecraft/world/item/Item;") ||
                call.name.equals("is") && switch (call.desc) {
                    case "(Lnet/minecraft/core/Holder;)Z",
                         "(Lnet/minecraft/core/HolderSet;)Z",
                         "(Lnet/minecraft/tags/TagKey;)Z",
                         "(Lnet/minecraft/world/item/Item;)Z" -> true;
                    default -> false;
                };
        }
        if (call.owner.equals("net/minecraft/world/item/ArmorItem")) {
            return (call.name.equals("getMaterial") &&
                    call.desc.equals("()Lnet/minecraft/core/Holder;")) ||
                ((call.name.equals("getType") || call.name.equals("getEquipmentSlot")) &&
                    Type.getArgumentTypes(call.desc).length == 0 &&
                    !Type.getReturnType(call.desc).equals(Type.VOID_TYPE));
        }
        if (!call.owner.equals("net/minecraft/core/Holder")) return false;
        if (call.name.equals("value")) return call.desc.equals("()Ljava/lang/Object;");
        return call.name.equals("is") && switch (call.desc) {
            case "(Lnet/minecraft/core/Holder;)Z",
                 "(Lnet/minecraft/resources/ResourceKey;)Z",
                 "(Lnet/minecraft/resources/ResourceLocation;)Z",
                 "(Lnet/minecraft/tags/TagKey;)Z" -> true;
            default -> false;
        };
    }

    /**
     * At the tail entry the operand stack must hold only the NonNullList just read, a type
     * TypedBasicInterpreter keeps. Locals read in the tail that are live there become captures
     * under the same rules as the other capture builders.
     */
    private static List<EquipmentLiftPlan.Capture> armorColumnTailCaptures(ClassNode owner, MethodNode method,
                                                                            List<AbstractInsnNode> real,
                                                                            int tailStart, int returnOrdinal) {
        Frame<BasicValue>[] frames;
        try {
            frames = new Analyzer<>(new TypedBasicInterpreter()).analyze(owner.name, method);
        } catch (AnalyzerException | RuntimeException ignored) {
            return null;
        }
        Map<AbstractInsnNode, Integer> rawIndices = rawInstructionIndices(method);
        Frame<BasicValue> entry = frameAt(frames, rawIndices, real.get(tailStart));
        Type selectedType = Type.getObjectType("net/minecraft/core/NonNullList");
        if (entry == null || entry.getStackSize() != 1 || entry.getStack(0) == null ||
            !selectedType.equals(entry.getStack(0).getType())) return null;

        Map<Integer, EquipmentLiftPlan.Capture> captures = new LinkedHashMap<>();
        for (int index = tailStart; index <= returnOrdinal; index++) {
            AbstractInsnNode instruction = real.get(index);
            int local;
            int opcode;
            if (instruction instanceof VarInsnNode variable && isLocalLoad(variable.getOpcode())) {
                local = variable.var;
                opcode = variable.getOpcode();
            } else if (instruction instanceof IincInsnNode increment) {
                local = increment.var;
                opcode = Opcodes.IINC;
            } else continue;
            if (!hasLiveInValue(entry, local)) continue;
            EquipmentLiftPlan.Capture capture = liveInCapture(entry, local, opcode);
            if (capture == null) return null;
            EquipmentLiftPlan.Capture previous = captures.putIfAbsent(local, capture);
            if (previous != null && !previous.equals(capture)) return null;
        }
        return List.copyOf(captures.values());
    }

    /**
     * Tries each instruction as a collection source (List.of over armor reads, getArmorSlots, or
     * the armor field) followed by the standard iterator header. It returns a plan for the first
     * loop that meets all of these: its body leaves only through its back edge; its region has no
     * outside entry; neither its stored collection nor its body locals are needed after the loop;
     * and its live-in locals can be captured and are not written in the body.
     */
    private static EquipmentLiftPlan.ArmorIteration analyzeArmorIteration(ClassNode owner, MethodNode method,
                                                                          List<AbstractInsnNode> real) {
        if (!method.tryCatchBlocks.isEmpty()) return null;
        Map<LabelNode, Integer> targets = instructionIndices(method);
        for (int sourceOrdinal = 0; sourceOrdinal < real.size(); sourceOrdinal++) {
            IterationSource source = iterationSource(real, sourceOrdinal);
            if (source == null) continue;
            IterationPrefix prefix = iterationPrefix(real, source.resultOrdinal());
            if (prefix == null) continue;
            VarInsnNode iteratorStore = prefix.iteratorStore();
            int header = prefix.headerOrdinal();
            if (header + 5 >= real.size()) continue;
            if (!(real.get(header) instanceof VarInsnNode iteratorLoad &&
                iteratorLoad.getOpcode() == Opcodes.ALOAD && iteratorLoad.var == iteratorStore.var &&
                isIteratorHasNext(real.get(header + 1)))) continue;
            if (!(real.get(header + 2) instanceof JumpInsnNode exitJump &&
                exitJump.getOpcode() == Opcodes.IFEQ &&
                real.get(header + 3) instanceof VarInsnNode nextReceiver &&
                nextReceiver.getOpcode() == Opcodes.ALOAD && nextReceiver.var == iteratorStore.var &&
                isIteratorNext(real.get(header + 4)))) continue;
            int stackStoreOrdinal = header + 5;
            // An optional cast to ItemStack may sit between next() and the store.
            if (real.get(stackStoreOrdinal) instanceof TypeInsnNode cast &&
                cast.getOpcode() == Opcodes.CHECKCAST &&
                cast.desc.equals(ITEM_STACK)) {
                stackStoreOrdinal++;
                if (stackStoreOrdinal >= real.size()) continue;
            }
            if (!(real.get(stackStoreOrdinal) instanceof VarInsnNode stackStore &&
                stackStore.getOpcode() == Opcodes.ASTORE)) continue;

            Integer exitOrdinal = targets.get(exitJump.label);
            if (exitOrdinal == null || exitOrdinal <= stackStoreOrdinal) continue;
            int bodyStart = stackStoreOrdinal + 1;
            int backEdge = findIteratorBackEdge(real, targets, bodyStart, exitOrdinal, header);
            if (backEdge < bodyStart) continue;
            if (hasUnsafeIterationControlFlow(real, targets, bodyStart, backEdge, header)) continue;
            // If the collection was stored in a local, that local must not be read after the back
            // edge, because the region that fills it is replaced.
            if (hasStoredCollectionReadOutsideRemoval(real, targets, prefix.collectionLocal(),
                source.resultOrdinal() + 1, backEdge)) continue;
            if (hasExternalEntry(method, targets, source.resultOrdinal() + 1, backEdge)) continue;
            if (hasEscapingIterationLocalWrite(real, targets, source.resultOrdinal() + 1, backEdge, exitOrdinal))
                continue;

            List<EquipmentLiftPlan.Capture> captures = iterationCaptures(owner, method, real,
                bodyStart, backEdge, stackStore.var);
            if (captures == null) continue;
            if (writesCapturedIterationLocal(real, bodyStart, backEdge, captures)) continue;
            return new EquipmentLiftPlan.ArmorIteration(method.name, method.desc, fingerprint(method),
                source.source(), source.operandOrdinal(), source.resultOrdinal(), source.ownerLocal(),
                source.packedArmorSlots(), stackStore.var, bodyStart, backEdge, captures);
        }
        return null;
    }

    /**
     * Accepts either source, ASTORE c, ALOAD c, iterator(), ASTORE it, or source, iterator(),
     * ASTORE it. The header is the ordinal just after the iterator store.
     */
    private static IterationPrefix iterationPrefix(List<AbstractInsnNode> real, int sourceResultOrdinal) {
        int cursor = sourceResultOrdinal + 1;
        if (cursor + 3 < real.size() && real.get(cursor) instanceof VarInsnNode collectionStore &&
            collectionStore.getOpcode() == Opcodes.ASTORE &&
            real.get(cursor + 1) instanceof VarInsnNode collectionLoad &&
            collectionLoad.getOpcode() == Opcodes.ALOAD && collectionLoad.var == collectionStore.var &&
            isIteratorCall(real.get(cursor + 2)) &&
            real.get(cursor + 3) instanceof VarInsnNode iteratorStore &&
            iteratorStore.getOpcode() == Opcodes.ASTORE) {
            return new IterationPrefix(collectionStore.var, iteratorStore, cursor + 4);
        }
        if (cursor + 1 < real.size() && isIteratorCall(real.get(cursor)) &&
            real.get(cursor + 1) instanceof VarInsnNode iteratorStore &&
            iteratorStore.getOpcode() == Opcodes.ASTORE) {
            return new IterationPrefix(-1, iteratorStore, cursor + 2);
        }
        return null;
    }

    /**
     * Walks every path from the ordinal after removedEnd and reports whether the collection local
     * can be loaded before it is stored again. A negative local means no stored collection, so the
     * answer is false.
     */
    private static boolean hasStoredCollectionReadOutsideRemoval(List<AbstractInsnNode> real,
                                                                  Map<LabelNode, Integer> targets,
                                                                  int collectionLocal, int removedStart, int removedEnd) {
        if (collectionLocal < 0) return false;
        int start = removedEnd + 1;
        if (start >= real.size()) return false;
        ArrayDeque<Integer> pending = new ArrayDeque<>();
        Set<Integer> visited = new HashSet<>();
        pending.add(start);
        while (!pending.isEmpty()) {
            int ordinal = pending.removeFirst();
            if (ordinal < 0 || ordinal >= real.size() || !visited.add(ordinal)) continue;
            AbstractInsnNode instruction = real.get(ordinal);
            if (instruction instanceof VarInsnNode variable && variable.var == collectionLocal) {
                if (variable.getOpcode() == Opcodes.ALOAD) return true;
                if (variable.getOpcode() == Opcodes.ASTORE) continue;
            }
            int opcode = instruction.getOpcode();
            if ((opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) || opcode == Opcodes.ATHROW) continue;
            if (instruction instanceof JumpInsnNode jump) {
                Integer target = targets.get(jump.label);
                if (target != null) pending.add(target);
                if (opcode != Opcodes.GOTO) pending.add(ordinal + 1);
            } else if (instruction instanceof TableSwitchInsnNode table) {
                enqueueTargets(pending, targets, table.dflt, table.labels);
            } else if (instruction instanceof LookupSwitchInsnNode lookup) {
                enqueueTargets(pending, targets, lookup.dflt, lookup.labels);
            } else {
                pending.add(ordinal + 1);
            }
        }
        return false;
    }

    /**
     * Queues the default target and each case target, skipping labels that instructionIndices does
     * not know.
     */
    private static void enqueueTargets(ArrayDeque<Integer> pending, Map<LabelNode, Integer> targets,
                                       LabelNode defaultTarget, List<LabelNode> caseTargets) {
        Integer target = targets.get(defaultTarget);
        if (target != null) pending.add(target);
        for (LabelNode label : caseTargets) {
            target = targets.get(label);
            if (target != null) pending.add(target);
        }
    }

    /**
     * List.of with 2 to 10 arguments must be fed by triples of ALOAD owner, armor slot field and
     * read, all on one owner with distinct slots. The packed value holds the argument count
     * shifted left by 8, plus two bits per position for each slot's index. Example: List.of(HEAD,
     * FEET) gives (2 << 8) | 3 | (0 << 2) = 515.
     */
    private static IterationSource iterationSource(List<AbstractInsnNode> real, int resultOrdinal) {
        AbstractInsnNode result = real.get(resultOrdinal);
        if (result instanceof MethodInsnNode call && call.getOpcode() == Opcodes.INVOKESTATIC &&
            call.owner.equals("java/util/List") && call.name.equals("of") &&
            Type.getReturnType(call.desc).equals(Type.getObjectType("java/util/List"))) {
            Type[] arguments = Type.getArgumentTypes(call.desc);
            if (arguments.length < 2 || arguments.length > 10) return null;
            int first = resultOrdinal - arguments.length * 3;
            if (first < 0) return null;
            int ownerLocal = -1;
            int packed = arguments.length << 8;
            Set<String> slots = new HashSet<>();
            for (int argument = 0; argument < arguments.length; argument++) {
                int base = first + argument * 3;
                if (!(real.get(base) instanceof VarInsnNode ownerLoad &&
                    ownerLoad.getOpcode() == Opcodes.ALOAD &&
                    real.get(base + 1) instanceof FieldInsnNode slotField &&
                    isArmorSlotField(slotField) && isEquipmentRead(real.get(base + 2)))) return null;
                if (ownerLocal < 0) ownerLocal = ownerLoad.var;
                else if (ownerLocal != ownerLoad.var) return null;
                if (!slots.add(slotField.name)) return null;
                packed |= armorSlotIndex(slotField.name) << (argument * 2);
            }
            return new IterationSource(EquipmentLiftPlan.IterationSource.EXPLICIT_LIST,
                first, resultOrdinal, ownerLocal, packed);
        }
        if (result instanceof MethodInsnNode call && call.name.equals("getArmorSlots") &&
            call.desc.equals("()Ljava/lang/Iterable;") && isInstanceCall(call)) {
            // getArmorSlots and the armor field cover all four slots; the owner local is the ALOAD
            // just before the call or field read, or -1 if something else precedes it.
            int ownerLocal = resultOrdinal >= 1 && real.get(resultOrdinal - 1) instanceof VarInsnNode ownerLoad &&
                ownerLoad.getOpcode() == Opcodes.ALOAD ? ownerLoad.var : -1;
            return new IterationSource(EquipmentLiftPlan.IterationSource.ENTITY_ARMOR_SLOTS,
                resultOrdinal, resultOrdinal, ownerLocal, packAllArmorSlots());
        }
        if (result instanceof FieldInsnNode field && isInventoryArmorField(field)) {
            int ownerLocal = resultOrdinal >= 1 && real.get(resultOrdinal - 1) instanceof VarInsnNode ownerLoad &&
                ownerLoad.getOpcode() == Opcodes.ALOAD ? ownerLoad.var : -1;
            return new IterationSource(EquipmentLiftPlan.IterationSource.INVENTORY_ARMOR_LIST,
                resultOrdinal, resultOrdinal, ownerLocal, packAllArmorSlots());
        }
        return null;
    }

    // Slot indices 0..3 packed two bits each, with the slot count in bits 8 and up.
    private static int packAllArmorSlots() {
        // Evaluates to 1252: 0, 4, 32 and 192 for the four slot positions plus 1024 for the count
        // of four.
        return 0 | (1 << 2) | (2 << 4) | (3 << 6) | (4 << 8);
    }

    /**
     * Indices run from FEET 0 to HEAD 3, and any other name throws. Callers check isArmorSlotField
     * or the armor-slot regex before calling.
     */
    private static int armorSlotIndex(String name) {
        return switch (name) {
            case "HEAD" -> 3;
            case "CHEST" -> 2;
            case "LEGS" -> 1;
            case "FEET" -> 0;
            default -> throw new IllegalArgumentException("Not an armor slot: " + name);
        };
    }

    /**
     * Matches iterator() as an instance call on any owner, unlike isIteratorFactory, which lists
     * the owners.
     */
    private static boolean isIteratorCall(AbstractInsnNode instruction) {
        return instruction instanceof MethodInsnNode call &&
            call.name.equals("iterator") && call.desc.equals("()Ljava/util/Iterator;") && isInstanceCall(call);
    }

    private static boolean isIteratorHasNext(AbstractInsnNode instruction) {
        return instruction instanceof MethodInsnNode call &&
            call.owner.equals("java/util/Iterator") && call.name.equals("hasNext") &&
            call.desc.equals("()Z") && isInstanceCall(call);
    }

    private static boolean isIteratorNext(AbstractInsnNode instruction) {
        return instruction instanceof MethodInsnNode call &&
            call.owner.equals("java/util/Iterator") && call.name.equals("next") &&
            call.desc.equals("()Ljava/lang/Object;") && isInstanceCall(call);
    }

    /**
     * Returns the first GOTO to the header between bodyStart and the exit, or -1 if there is none.
     */
    private static int findIteratorBackEdge(List<AbstractInsnNode> real, Map<LabelNode, Integer> targets,
                                             int bodyStart, int exitOrdinal, int header) {
        int limit = Math.min(exitOrdinal, real.size());
        for (int index = bodyStart; index < limit; index++) {
            if (real.get(index) instanceof JumpInsnNode jump && jump.getOpcode() == Opcodes.GOTO &&
                Integer.valueOf(header).equals(targets.get(jump.label))) return index;
        }
        return -1;
    }

    /**
     * Rejects returns, throws and switches in the body, and jumps that go neither to the header
     * nor to an ordinal from bodyStart to backEdge inclusive.
     */
    private static boolean hasUnsafeIterationControlFlow(List<AbstractInsnNode> real,
                                                        Map<LabelNode, Integer> targets,
                                                        int bodyStart, int backEdge, int header) {
        for (int index = bodyStart; index < backEdge; index++) {
            AbstractInsnNode instruction = real.get(index);
            int opcode = instruction.getOpcode();
            if ((opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) || opcode == Opcodes.ATHROW ||
                instruction instanceof TableSwitchInsnNode || instruction instanceof LookupSwitchInsnNode) return true;
            if (instruction instanceof JumpInsnNode jump) {
                Integer target = targets.get(jump.label);
                if (target == null || (target != header && (target < bodyStart || target > backEdge))) return true;
            }
        }
        return false;
    }

    /**
     * Reports whether any jump or switch case outside the inclusive range targets an ordinal
     * inside it. It recomputes executable(method), so targets must come from instructionIndices of
     * the same method.
     */
    private static boolean hasExternalEntry(MethodNode method, Map<LabelNode, Integer> targets,
                                             int removedStart, int removedEnd) {
        List<AbstractInsnNode> real = executable(method);
        for (int index = 0; index < real.size(); index++) {
            if (index >= removedStart && index <= removedEnd) continue;
            if (real.get(index) instanceof JumpInsnNode jump) {
                Integer target = targets.get(jump.label);
                if (target != null && target >= removedStart && target <= removedEnd) return true;
            } else if (real.get(index) instanceof TableSwitchInsnNode table) {
                if (targetsRemovedRegion(table.dflt, table.labels, targets, removedStart, removedEnd)) return true;
            } else if (real.get(index) instanceof LookupSwitchInsnNode lookup) {
                if (targetsRemovedRegion(lookup.dflt, lookup.labels, targets, removedStart, removedEnd)) return true;
            }
        }
        return false;
    }

    private static boolean targetsRemovedRegion(LabelNode defaultTarget, List<LabelNode> caseTargets,
                                                Map<LabelNode, Integer> targets, int removedStart, int removedEnd) {
        Integer ordinal = targets.get(defaultTarget);
        if (ordinal != null && ordinal >= removedStart && ordinal <= removedEnd) return true;
        for (LabelNode target : caseTargets) {
            ordinal = targets.get(target);
            if (ordinal != null && ordinal >= removedStart && ordinal <= removedEnd) return true;
        }
        return false;
    }

    /**
     * One call of receiver.sink(owner.getItemBySlot(slot), key): the ordinal of the receiver load,
     * of the read and of the sink call, the two locals, the slot field and the sink call.
     */
    private record DiscoveryCandidate(
            int startOrdinal,
            int readOrdinal,
            int sinkOrdinal,
            int ownerLocal,
            int sinkReceiverLocal,
            FieldInsnNode slotField,
            MethodInsnNode sink
    ) {}

    /**
     * Collects all locals stored or incremented from bodyStart to backEdge inclusive. It reports
     * whether any of them may be read, on some path from the exit, before being overwritten.
     */
    private static boolean hasEscapingIterationLocalWrite(
            List<AbstractInsnNode> instructions,
            Map<LabelNode, Integer> labels,
            int bodyStart,
            int backEdge,
            int exitOrdinal
    ) {
        BitSet iterationLocals = new BitSet();
        for (int index = Math.max(0, bodyStart); index <= backEdge && index < instructions.size(); index++) {
            AbstractInsnNode instruction = instructions.get(index);
            if (instruction instanceof VarInsnNode store && isLocalStore(store.getOpcode())) {
                iterationLocals.set(store.var);
            } else if (instruction instanceof IincInsnNode increment) {
                iterationLocals.set(increment.var);
            }
        }
        return !iterationLocals.isEmpty()
                && anyLocalReadBeforeOverwrite(instructions, labels, exitOrdinal, iterationLocals);
    }

    /**
     * Marks each capture's slots, two for long and double. It reports true when a store or IINC in
     * the body overlaps one. Example: a capture of local 4 with descriptor J covers 4 and 5, so an
     * ISTORE 5 in the body counts as a write.
     */
    private static boolean writesCapturedIterationLocal(
            List<AbstractInsnNode> instructions,
            int bodyStart,
            int backEdge,
            List<EquipmentLiftPlan.Capture> captures
    ) {
        BitSet capturedLocals = new BitSet();
        for (EquipmentLiftPlan.Capture capture : captures) {
            int size = Type.getType(capture.descriptor()).getSize();
            capturedLocals.set(capture.local(), capture.local() + size);
        }
        if (capturedLocals.isEmpty()) return false;
        for (int index = bodyStart; index < backEdge && index < instructions.size(); index++) {
            AbstractInsnNode instruction = instructions.get(index);
            if (instruction instanceof IincInsnNode increment) {
                if (capturedLocals.get(increment.var)) return true;
            } else if (instruction instanceof VarInsnNode store && isLocalStore(store.getOpcode())) {
                int storeSize = localStoreSize(store.getOpcode());
                int overlappingCaptureSlot = capturedLocals.nextSetBit(store.var);
                if (overlappingCaptureSlot >= 0 && overlappingCaptureSlot < store.var + storeSize) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A worklist over pairs of an ordinal and the locals that still carry their loop value on that
     * path. A store clears its slots, and a load, an IINC, a RET or a JSR while any are active
     * reports a read. The walk follows every path to its end, not just to the method's return.
     */
    private static boolean anyLocalReadBeforeOverwrite(
            List<AbstractInsnNode> instructions,
            Map<LabelNode, Integer> labels,
            int exitOrdinal,
            BitSet iterationLocals
    ) {
        if (exitOrdinal < 0 || exitOrdinal >= instructions.size()) return false;
        ArrayDeque<LocalState> queue = new ArrayDeque<>();
        BitSet[] visited = new BitSet[instructions.size()];
        enqueueLocalState(queue, visited, exitOrdinal, iterationLocals);
        while (!queue.isEmpty()) {
            LocalState state = queue.removeFirst();
            int ordinal = state.ordinal();
            BitSet activeLocals = state.locals();
            AbstractInsnNode instruction = instructions.get(ordinal);
            if (instruction instanceof VarInsnNode access) {
                int opcode = access.getOpcode();
                if (isLocalLoad(opcode) && activeLocals.get(access.var)) return true;
                if (isLocalStore(opcode)) {
                    activeLocals.clear(access.var, access.var + localStoreSize(opcode));
                } else if (opcode == Opcodes.RET && !activeLocals.isEmpty()) {
                    return true;
                }
            } else if (instruction instanceof IincInsnNode increment
                    && activeLocals.get(increment.var)) {
                return true;
            }
            // Once every local has been overwritten on this path, the path can stop.
            if (activeLocals.isEmpty()) continue;
            int opcode = instruction.getOpcode();
            if ((opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN)
                    || opcode == Opcodes.ATHROW) continue;
            if (instruction instanceof JumpInsnNode jump) {
                if (opcode == Opcodes.JSR) return true;
                enqueueLocalState(queue, visited, labels.get(jump.label), activeLocals);
                if (opcode != Opcodes.GOTO) {
                    enqueueLocalState(queue, visited, ordinal + 1, activeLocals);
                }
            } else if (instruction instanceof TableSwitchInsnNode tableSwitch) {
                enqueueLocalState(queue, visited, labels.get(tableSwitch.dflt), activeLocals);
                for (LabelNode label : tableSwitch.labels) {
                    enqueueLocalState(queue, visited, labels.get(label), activeLocals);
                }
            } else if (instruction instanceof LookupSwitchInsnNode lookupSwitch) {
                enqueueLocalState(queue, visited, labels.get(lookupSwitch.dflt), activeLocals);
                for (LabelNode label : lookupSwitch.labels) {
                    enqueueLocalState(queue, visited, labels.get(label), activeLocals);
                }
            } else {
                enqueueLocalState(queue, visited, ordinal + 1, activeLocals);
            }
        }
        return false;
    }

    // Queues only the locals not yet seen at the given ordinal.
    private static void enqueueLocalState(
            ArrayDeque<LocalState> queue,
            BitSet[] visited,
            Integer ordinal,
            BitSet locals
    ) {
        // visited[ordinal] collects every local already queued at that ordinal, so each pair of
        // ordinal and local is processed at most once and loops end.
        if (ordinal == null || ordinal < 0 || ordinal >= visited.length || locals.isEmpty()) return;
        BitSet newLocals = (BitSet) locals.clone();
        BitSet seen = visited[ordinal];
        if (seen == null) {
            visited[ordinal] = (BitSet) newLocals.clone();
        } else {
            newLocals.andNot(seen);
            if (newLocals.isEmpty()) return;
            seen.or(newLocals);
        }
        queue.addLast(new LocalState(ordinal, newLocals));
    }

    private static int localStoreSize(int opcode) {
        return opcode == Opcodes.LSTORE || opcode == Opcodes.DSTORE ? 2 : 1;
    }

    private record LocalState(int ordinal, BitSet locals) {}

    /**
     * Applies the same capture rules as sliceCaptures, taken at the body start. The stack local
     * may only be loaded with ALOAD and never incremented, so it is never a capture.
     */
    private static List<EquipmentLiftPlan.Capture> iterationCaptures(
            ClassNode owner,
            MethodNode method,
            List<AbstractInsnNode> instructions,
            int bodyStart,
            int backEdge,
            int stackLocal
    ) {
        Frame<BasicValue>[] frames;
        try {
            frames = new Analyzer<>(new TypedBasicInterpreter()).analyze(owner.name, method);
        } catch (AnalyzerException | RuntimeException exception) {
            return null;
        }
        Map<AbstractInsnNode, Integer> rawOrdinals = new IdentityHashMap<>();
        int ordinal = 0;
        for (AbstractInsnNode instruction : method.instructions) {
            rawOrdinals.put(instruction, ordinal++);
        }
        Integer rawStart = rawOrdinals.get(instructions.get(bodyStart));
        if (rawStart == null || rawStart < 0 || rawStart >= frames.length
                || frames[rawStart] == null) {
            return null;
        }
        Frame<BasicValue> frame = frames[rawStart];
        Map<Integer, EquipmentLiftPlan.Capture> captures = new LinkedHashMap<>();
        for (int index = bodyStart; index < backEdge; index++) {
            AbstractInsnNode instruction = instructions.get(index);
            if (instruction instanceof VarInsnNode access) {
                int opcode = access.getOpcode();
                if (!isLocalLoad(opcode)) continue;
                if (access.var == stackLocal) {
                    if (opcode != Opcodes.ALOAD) return null;
                    continue;
                }
                if (hasLiveInValue(frame, access.var)) {
                    EquipmentLiftPlan.Capture capture = liveInCapture(frame, access.var, opcode);
                    if (capture == null) return null;
                    EquipmentLiftPlan.Capture previous = captures.putIfAbsent(access.var, capture);
                    if (previous != null && !previous.equals(capture)) return null;
                }
            } else if (instruction instanceof IincInsnNode increment) {
                if (increment.var == stackLocal) return null;
                if (hasLiveInValue(frame, increment.var)) {
                    EquipmentLiftPlan.Capture capture = liveInCapture(frame, increment.var, Opcodes.IINC);
                    if (capture == null) return null;
                    EquipmentLiftPlan.Capture previous = captures.putIfAbsent(increment.var, capture);
                    if (previous != null && !previous.equals(capture)) return null;
                }
            }
        }
        return List.copyOf(captures.values());
    }

    /**
     * A local counts as live-in when its frame value has a type; BasicInterpreter's uninitialized
     * value has a null type.
     */
    private static boolean hasLiveInValue(Frame<BasicValue> frame, int local) {
        if (local < 0 || local >= frame.getLocals()) return false;
        BasicValue value = frame.getLocal(local);
        return value != null && value.getType() != null;
    }

    /**
     * Returns null when the type does not fit the opcode, or when a two-slot value's second slot
     * holds a typed value, which would mean that slot was reused. Example: an int local read by
     * ILOAD gives a capture with descriptor I; the same local read by FLOAD gives null.
     */
    private static EquipmentLiftPlan.Capture liveInCapture(
            Frame<BasicValue> frame,
            int local,
            int opcode
    ) {
        if (local < 0 || local >= frame.getLocals()) return null;
        BasicValue value = frame.getLocal(local);
        Type type = value == null ? null : value.getType();
        if (type == null || type.equals(Type.VOID_TYPE)
                || !localOpcodeMatches(opcode, type)
                || local + type.getSize() > frame.getLocals()) {
            return null;
        }
        if (type.getSize() == 2) {
            BasicValue secondSlot = frame.getLocal(local + 1);
            if (secondSlot != null && secondSlot.getType() != null) return null;
        }
        return new EquipmentLiftPlan.Capture(local, type.getDescriptor());
    }

    private static boolean localOpcodeMatches(int opcode, Type type) {
        return switch (opcode) {
            case Opcodes.ILOAD, Opcodes.IINC -> type.getSort() == Type.INT;
            case Opcodes.LLOAD -> type.getSort() == Type.LONG;
            case Opcodes.FLOAD -> type.getSort() == Type.FLOAT;
            case Opcodes.DLOAD -> type.getSort() == Type.DOUBLE;
            case Opcodes.ALOAD -> type.getSort() == Type.OBJECT || type.getSort() == Type.ARRAY;
            default -> false;
        };
    }

    /**
     * Covers the five typed load opcodes; array loads and RET lie outside this range.
     */
    private static boolean isLocalLoad(int opcode) {
        return opcode >= Opcodes.ILOAD && opcode <= Opcodes.ALOAD;
    }

    /**
     * Covers the five typed store opcodes; array stores lie outside this range.
     */
    private static boolean isLocalStore(int opcode) {
        return opcode >= Opcodes.ISTORE && opcode <= Opcodes.ASTORE;
    }

    /**
     * Matches a void method in which every equipment read sits inside
     * receiver.sink(owner.getItemBySlot(SLOT), key). The key is a string constant, a static string
     * field, or a string accessor on the same slot. The calls must be back-to-back and use one
     * owner, one receiver and one private instance sink. They must cover distinct slots, including
     * all four armor slots, and be the only calls to that sink. The run must have no outside entry
     * and no loop around it.
     */
    private static EquipmentLiftPlan.Discovery analyzeDiscovery(
            ClassNode owner,
            MethodNode method,
            List<AbstractInsnNode> instructions
    ) {
        if (!Type.getReturnType(method.desc).equals(Type.VOID_TYPE)
                || !method.tryCatchBlocks.isEmpty()) {
            return null;
        }
        List<DiscoveryCandidate> candidates = new ArrayList<>();
        for (int index = 0; index < instructions.size(); index++) {
            if (!isEquipmentRead(instructions.get(index))) continue;
            DiscoveryCandidate candidate = discoveryCandidate(owner, instructions, index);
            if (candidate == null) return null;
            candidates.add(candidate);
        }
        // Fewer than four reads cannot cover the four armor slots.
        if (candidates.size() < 4) return null;
        DiscoveryCandidate first = candidates.getFirst();
        DiscoveryCandidate previous = null;
        Set<String> slots = new HashSet<>();
        Set<String> armorSlots = new HashSet<>();
        List<EquipmentLiftPlan.DiscoverySite> sites = new ArrayList<>(4);
        for (DiscoveryCandidate candidate : candidates) {
            // Each call must start right after the previous sink, so nothing runs between them.
            if (previous != null && candidate.startOrdinal() != previous.sinkOrdinal() + 1) {
                return null;
            }
            if (candidate.ownerLocal() != first.ownerLocal()
                    || candidate.sinkReceiverLocal() != first.sinkReceiverLocal()
                    || !sameMethod(first.sink(), candidate.sink())
                    || candidate.sink().getOpcode() != first.sink().getOpcode()
                    || candidate.sink().itf != first.sink().itf
                    || !slots.add(candidate.slotField().name)) {
                return null;
            }
            // Non-armor slots are allowed in the run but are not recorded as sites.
            if (isArmorSlotName(candidate.slotField().name)) {
                armorSlots.add(candidate.slotField().name);
                sites.add(new EquipmentLiftPlan.DiscoverySite(
                        candidate.readOrdinal(),
                        candidate.sinkOrdinal()
                ));
            }
            previous = candidate;
        }
        if (!armorSlots.equals(Set.of("HEAD", "CHEST", "LEGS", "FEET"))
                || sites.size() != 4
                || previous == null
                || !hasPrivateSink(owner, first.sink())) {
            return null;
        }
        // The sink may be called only from these candidates, so a count above the candidate count
        // rejects the method.
        int sameTargetSinkCalls = 0;
        for (AbstractInsnNode instruction : instructions) {
            if (instruction instanceof MethodInsnNode invoked && sameMethod(first.sink(), invoked)) {
                sameTargetSinkCalls++;
            }
        }
        if (sameTargetSinkCalls != candidates.size()) return null;
        int start = first.startOrdinal();
        int end = previous.sinkOrdinal();
        Map<LabelNode, Integer> labels = instructionIndices(method);
        if (hasExternalEntry(method, labels, start, end)
                || hasDiscoveryLoop(instructions, labels, start, end)) {
            return null;
        }
        // The owner's parameter type is looked up with the method's real static flag, so locals
        // line up for instance methods too.
        boolean isStatic = (method.access & Opcodes.ACC_STATIC) != 0;
        Type owningType = argumentTypeAtLocal(
                Type.getArgumentTypes(method.desc), first.ownerLocal(), isStatic);
        if (!isReferenceOwnerType(owningType)) return null;
        return new EquipmentLiftPlan.Discovery(
                method.name,
                method.desc,
                fingerprint(method),
                first.ownerLocal(),
                first.sinkReceiverLocal(),
                first.sink().owner,
                first.sink().name,
                first.sink().desc,
                sites,
                previous.sinkOrdinal(),
                previous.sink().getOpcode(),
                previous.sink().itf
        );
    }

    private static DiscoveryCandidate discoveryCandidate(
            ClassNode owner,
            List<AbstractInsnNode> instructions,
            int read
    ) {
        // The three instructions before the read must be ALOAD receiver, ALOAD owner and a static
        // EquipmentSlot field.
        if (read < 3
                || !(instructions.get(read - 3) instanceof VarInsnNode receiver)
                || receiver.getOpcode() != Opcodes.ALOAD
                || !(instructions.get(read - 2) instanceof VarInsnNode ownerLoad)
                || ownerLoad.getOpcode() != Opcodes.ALOAD
                || !(instructions.get(read - 1) instanceof FieldInsnNode slotField)
                || !isEquipmentSlotField(slotField)) {
            return null;
        }
        int sinkIndex;
        // The key is either a direct string (an LDC string or a static String field) or the same
        // slot field followed by a no-argument EquipmentSlot method that returns String.
        if (read + 2 < instructions.size() && isDirectStringKey(instructions.get(read + 1))) {
            sinkIndex = read + 2;
        } else if (read + 3 < instructions.size()
                && instructions.get(read + 1) instanceof FieldInsnNode keyField
                && sameEquipmentSlot(slotField, keyField)
                && instructions.get(read + 2) instanceof MethodInsnNode nameCall
                && isEquipmentSlotStringAccessor(nameCall)) {
            sinkIndex = read + 3;
        } else {
            return null;
        }
        // The sink must be an instance method of this class taking an ItemStack and a String and
        // returning void.
        if (!(instructions.get(sinkIndex) instanceof MethodInsnNode sink)
                || !(sink.owner.equals(owner.name)
                && sink.desc.equals("(Lnet/minecraft/world/item/ItemStack;Ljava/lang/String;)V")
                && isInstanceCall(sink))) {
            return null;
        }
        return new DiscoveryCandidate(
                read - 3,
                read,
                sinkIndex,
                ownerLoad.var,
                receiver.var,
                slotField,
                sink
        );
    }

    private static boolean isDirectStringKey(AbstractInsnNode instruction) {
        if (instruction instanceof LdcInsnNode constant) return constant.cst instanceof String;
        return instruction instanceof FieldInsnNode field
                && field.getOpcode() == Opcodes.GETSTATIC
                && field.desc.equals("Ljava/lang/String;");
    }

    private static boolean isEquipmentSlotStringAccessor(MethodInsnNode call) {
        return isInstanceCall(call)
                && call.owner.equals("net/minecraft/world/entity/EquipmentSlot")
                && Type.getArgumentTypes(call.desc).length == 0
                && Type.getReturnType(call.desc).equals(Type.getObjectType("java/lang/String"));
    }

    private static boolean sameEquipmentSlot(FieldInsnNode first, FieldInsnNode second) {
        return isEquipmentSlotField(second)
                && first.owner.equals(second.owner)
                && first.name.equals(second.name)
                && first.desc.equals(second.desc);
    }

    private static boolean isEquipmentSlotField(FieldInsnNode field) {
        return field.getOpcode() == Opcodes.GETSTATIC
                && field.owner.equals("net/minecraft/world/entity/EquipmentSlot")
                && field.desc.equals(EQUIPMENT_SLOT);
    }

    /**
     * Reports any jump or switch case, from an ordinal at or after the region start, that targets
     * an ordinal at or before both itself and the region end. Such a backward edge could run part
     * of the sink calls again.
     */
    private static boolean hasDiscoveryLoop(
            List<AbstractInsnNode> instructions,
            Map<LabelNode, Integer> labels,
            int startOrdinal,
            int endOrdinal
    ) {
        for (int index = 0; index < instructions.size(); index++) {
            AbstractInsnNode instruction = instructions.get(index);
            if (instruction instanceof JumpInsnNode jump) {
                if (backEdgeCoversRegion(
                        labels.get(jump.label), index, startOrdinal, endOrdinal)) {
                    return true;
                }
                continue;
            }
            if (instruction instanceof TableSwitchInsnNode tableSwitch) {
                if (backEdgeCoversRegion(
                        labels.get(tableSwitch.dflt), index, startOrdinal, endOrdinal)) {
                    return true;
                }
                for (LabelNode label : tableSwitch.labels) {
                    if (backEdgeCoversRegion(
                            labels.get(label), index, startOrdinal, endOrdinal)) {
                        return true;
                    }
                }
                continue;
            }
            if (instruction instanceof LookupSwitchInsnNode lookupSwitch) {
                if (backEdgeCoversRegion(
                        labels.get(lookupSwitch.dflt), index, startOrdinal, endOrdinal)) {
                    return true;
                }
                for (LabelNode label : lookupSwitch.labels) {
                    if (backEdgeCoversRegion(
                            labels.get(label), index, startOrdinal, endOrdinal)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean backEdgeCoversRegion(
            Integer target,
            int source,
            int startOrdinal,
            int endOrdinal
    ) {
        return target != null
                && target <= source
                && target <= endOrdinal
                && source >= startOrdinal;
    }

    /**
     * The sink must be declared in this class as a private instance method; a call on an inherited
     * method with the same name does not qualify.
     */
    private static boolean hasPrivateSink(ClassNode owner, MethodInsnNode sink) {
        return owner.methods.stream().anyMatch(method ->
                method.name.equals(sink.name)
                        && method.desc.equals(sink.desc)
                        && (method.access & Opcodes.ACC_PRIVATE) != 0
                        && (method.access & Opcodes.ACC_STATIC) == 0);
    }

    /**
     * Compares owner, name and descriptor only; a null first argument never matches.
     */
    private static boolean sameMethod(MethodInsnNode first, MethodInsnNode second) {
        return first != null
                && first.owner.equals(second.owner)
                && first.name.equals(second.name)
                && first.desc.equals(second.desc);
    }

    private static boolean isArmorSlotField(FieldInsnNode field) {
        return isEquipmentSlotField(field) && isArmorSlotName(field.name);
    }

    private static boolean isArmorSlotName(String name) {
        return name.equals("HEAD")
                || name.equals("CHEST")
                || name.equals("LEGS")
                || name.equals("FEET");
    }

    /**
     * The call must return the accumulator type and take an ItemStack and a parameter of the
     * accumulator type in any order. Constructors are excluded. Example for a float accumulator: a
     * call with descriptor (ItemStack, F) returning F qualifies.
     */
    private static boolean isExternalFoldCall(
            MethodInsnNode call,
            Type accumulatorType
    ) {
        if (call.name.equals("<init>")
                || !Type.getReturnType(call.desc).equals(accumulatorType)) {
            return false;
        }
        boolean stack = false;
        boolean accumulator = false;
        for (Type argument : Type.getArgumentTypes(call.desc)) {
            if (argument.getDescriptor().equals("Lnet/minecraft/world/item/ItemStack;")) {
                stack = true;
            }
            if (argument.equals(accumulatorType)) accumulator = true;
        }
        return stack && accumulator;
    }

    /**
     * The fold call must be followed at once by a typed store into the accumulator, and the
     * accumulator must be loaded somewhere. The method must have exactly one typed return, whose
     * value is loaded from the accumulator right before it. Type.getOpcode picks FSTORE, LLOAD and
     * so on from the int opcode for the accumulator type.
     */
    private static boolean foldResultStoredInAccumulator(
            List<AbstractInsnNode> instructions,
            MethodInsnNode fold,
            int local,
            Type accumulatorType
    ) {
        int call = instructions.indexOf(fold);
        if (call < 0
                || call + 1 >= instructions.size()
                || !(instructions.get(call + 1) instanceof VarInsnNode store)
                || store.var != local
                || store.getOpcode() != accumulatorType.getOpcode(Opcodes.ISTORE)) {
            return false;
        }
        int returns = 0;
        boolean loadsAccumulator = false;
        for (int index = 0; index < instructions.size(); index++) {
            AbstractInsnNode instruction = instructions.get(index);
            if (instruction instanceof VarInsnNode load
                    && load.var == local
                    && load.getOpcode() == accumulatorType.getOpcode(Opcodes.ILOAD)) {
                loadsAccumulator = true;
            }
            if (instruction.getOpcode() == accumulatorType.getOpcode(Opcodes.IRETURN)) {
                returns++;
                if (index == 0
                        || !(instructions.get(index - 1) instanceof VarInsnNode returned)
                        || returned.var != local
                        || returned.getOpcode() != accumulatorType.getOpcode(Opcodes.ILOAD)) {
                    return false;
                }
            }
        }
        return loadsAccumulator && returns == 1;
    }

    /**
     * The local a receiver is loaded from and the ordinal of that load, found by
     * refinedLocalProducer.
     */
    private record RefinedLocalProducer(int ownerLocal, int startOrdinal) {
    }

    // Tracks which values are derived from the given source instruction.
    private static final class EquipmentTaintInterpreter extends BasicInterpreter {
        private final AbstractInsnNode source;

        private EquipmentTaintInterpreter(AbstractInsnNode source) {
            super(Opcodes.ASM9);
            this.source = source;
        }

        @Override
        public BasicValue newValue(Type type) {
            // Fresh object and array values start untainted. Other values are wrapped as untainted
            // TaintValue, so every value in a frame can be tested with isTainted.
            if (type != null && (type.getSort() == Type.OBJECT || type.getSort() == Type.ARRAY)) {
                return new TaintValue(type, false);
            }
            return taint(super.newValue(type), false);
        }

        @Override
        public BasicValue newOperation(AbstractInsnNode instruction) throws AnalyzerException {
            return taint(super.newOperation(instruction), false);
        }

        @Override
        public BasicValue copyOperation(AbstractInsnNode instruction, BasicValue value) {
            // Loads, stores, DUP and SWAP copy values, so taint moves with them unchanged.
            return taint(value, isTainted(value));
        }

        @Override
        public BasicValue unaryOperation(AbstractInsnNode instruction, BasicValue value) throws AnalyzerException {
            return taint(super.unaryOperation(instruction, value), isTainted(value));
        }

        @Override
        public BasicValue binaryOperation(AbstractInsnNode instruction, BasicValue first, BasicValue second)
                throws AnalyzerException {
            return taint(super.binaryOperation(instruction, first, second), isTainted(first) || isTainted(second));
        }

        @Override
        public BasicValue ternaryOperation(AbstractInsnNode instruction, BasicValue first, BasicValue second, BasicValue third)
                throws AnalyzerException {
            return taint(
                    super.ternaryOperation(instruction, first, second, third),
                    isTainted(first) || isTainted(second) || isTainted(third)
            );
        }

        @Override
        public BasicValue naryOperation(AbstractInsnNode instruction, List<? extends BasicValue> values)
                throws AnalyzerException {
            // The source is the read call, so its result is marked here. Any call, invokedynamic
            // or multi-array creation that consumes a tainted value returns a tainted result too.
            boolean marked = instruction == source;
            for (BasicValue value : values) {
                marked |= isTainted(value);
            }
            return taint(super.naryOperation(instruction, values), marked);
        }

        @Override
        public BasicValue merge(BasicValue first, BasicValue second) {
            // Taint survives a join when either side carries it. Differing reference types join to
            // Object, as in TypedBasicInterpreter, and other mismatches fall back to
            // BasicInterpreter.
            boolean marked = isTainted(first) || isTainted(second);
            Type firstType = first == null ? null : first.getType();
            Type secondType = second == null ? null : second.getType();
            if (firstType == null ? secondType == null : firstType.equals(secondType)) {
                return new TaintValue(firstType, marked);
            }
            if (firstType != null && secondType != null
                    && (firstType.getSort() == Type.OBJECT || firstType.getSort() == Type.ARRAY)
                    && (secondType.getSort() == Type.OBJECT || secondType.getSort() == Type.ARRAY)) {
                return new TaintValue(Type.getObjectType("java/lang/Object"), marked);
            }
            BasicValue merged = super.merge(new BasicValue(firstType), new BasicValue(secondType));
            return taint(merged, marked);
        }

        /**
         * Rebuilds the value as a TaintValue with the given flag; a null value stays null.
         */
        private static BasicValue taint(BasicValue value, boolean marked) {
            return value == null ? null : new TaintValue(value.getType(), marked);
        }
    }

    // Side effects, allocations, array stores, backward jumps and switches make a region unsafe to fold.
    private static boolean hasUnsafeFoldOpcode(
            AbstractInsnNode instruction,
            Map<LabelNode, Integer> indices,
            int realIndex
    ) {
        int opcode = instruction.getOpcode();
        if (instruction instanceof InvokeDynamicInsnNode
                || opcode == Opcodes.PUTFIELD
                || opcode == Opcodes.PUTSTATIC
                || opcode == Opcodes.ATHROW
                || opcode == Opcodes.MONITORENTER
                || opcode == Opcodes.MONITOREXIT
                || opcode == Opcodes.NEW
                || opcode == Opcodes.ANEWARRAY
                || opcode == Opcodes.NEWARRAY
                || opcode == Opcodes.MULTIANEWARRAY
                || (opcode >= Opcodes.IASTORE && opcode <= Opcodes.SASTORE)) {
            return true;
        }
        // A jump to itself or to an earlier ordinal counts as backward.
        if (instruction instanceof JumpInsnNode jump) {
            Integer target = indices.get(jump.label);
            return target != null && target <= realIndex;
        }
        return instruction instanceof TableSwitchInsnNode || instruction instanceof LookupSwitchInsnNode;
    }

    /**
     * Classifies an instruction as one of four reads: getItemBySlot on any owner;
     * Inventory.getItem(int); getArmor(int) on any owner; or get(int) returning Object on any
     * owner whose two preceding instructions are a GETFIELD of an armor NonNullList and an int
     * local or constant. Anything else gives null.
     */
    private static EquipmentLiftPlan.ReadSource equipmentReadSource(List<AbstractInsnNode> real, int producer) {
        AbstractInsnNode instruction = real.get(producer);
        if (isEquipmentRead(instruction)) {
            return EquipmentLiftPlan.ReadSource.ENTITY_SLOT;
        }
        if (instruction instanceof MethodInsnNode method
                && method.owner.equals(INVENTORY)
                && method.name.equals("getItem")
                && method.desc.equals("(I)Lnet/minecraft/world/item/ItemStack;")
                && isInstanceCall(method)) {
            return EquipmentLiftPlan.ReadSource.INVENTORY_GET_ITEM;
        }
        if (instruction instanceof MethodInsnNode method
                && method.name.equals("getArmor")
                && method.desc.equals("(I)Lnet/minecraft/world/item/ItemStack;")
                && isInstanceCall(method)) {
            return EquipmentLiftPlan.ReadSource.INVENTORY_GET_ARMOR;
        }
        if (producer >= 2
                && instruction instanceof MethodInsnNode method
                && method.name.equals("get")
                && method.desc.equals("(I)Ljava/lang/Object;")
                && real.get(producer - 2) instanceof FieldInsnNode field
                && isInventoryArmorField(field)
                && isIntIndexProducer(real.get(producer - 1))) {
            return EquipmentLiftPlan.ReadSource.INVENTORY_ARMOR_LIST;
        }
        return null;
    }

    /**
     * Entity reads need a local owner (through casts) and a slot ALOAD or slot field. Inventory
     * reads need a local owner right before an int index. List reads need the owner, the armor
     * field and then the index.
     */
    private static boolean isDirectReadProducer(
            List<AbstractInsnNode> real,
            int producer,
            EquipmentLiftPlan.ReadSource source
    ) {
        return switch (source) {
            case ENTITY_SLOT -> isEntityAndSlotProducer(real, producer);
            case INVENTORY_GET_ITEM, INVENTORY_GET_ARMOR -> producer >= 2
                    && refinedLocalProducer(real, producer - 2) != null
                    && isIntIndexProducer(real.get(producer - 1));
            case INVENTORY_ARMOR_LIST -> producer >= 3
                    && refinedLocalProducer(real, producer - 3) != null
                    && real.get(producer - 2) instanceof FieldInsnNode field
                    && isInventoryArmorField(field)
                    && isIntIndexProducer(real.get(producer - 1));
        };
    }

    /**
     * Returns the owner local behind a direct read, looking two instructions back for owner and
     * index, or three back for list reads where the armor field sits in between.
     */
    private static Integer directReadOwnerLocal(
            List<AbstractInsnNode> real,
            int producer,
            EquipmentLiftPlan.ReadSource source
    ) {
        if (!isDirectReadProducer(real, producer, source)) {
            return null;
        }
        if (source == EquipmentLiftPlan.ReadSource.ENTITY_SLOT) {
            EntitySlotProducer entity = entitySlotProducer(real, producer);
            return entity == null ? null : entity.ownerLocal();
        }
        int ownerOffset = source == EquipmentLiftPlan.ReadSource.INVENTORY_ARMOR_LIST ? 3 : 2;
        RefinedLocalProducer owner = refinedLocalProducer(real, producer - ownerOffset);
        return owner == null ? null : owner.ownerLocal();
    }

    /**
     * Returns the owner, a slot key and the start ordinal for a column operand. Entity reads must
     * use an armor slot field. Inventory reads must index with a constant 0 to 3, keyed as
     * armor-index:n. Inventory.getItem reads give null.
     */
    private static ColumnProducer columnProducer(
            List<AbstractInsnNode> real,
            int producer,
            EquipmentLiftPlan.ReadSource source
    ) {
        if (!isDirectReadProducer(real, producer, source)) {
            return null;
        }
        if (source == EquipmentLiftPlan.ReadSource.INVENTORY_GET_ITEM) {
            return null;
        }
        if (source == EquipmentLiftPlan.ReadSource.ENTITY_SLOT) {
            EntitySlotProducer entity = entitySlotProducer(real, producer);
            if (entity == null
                    || !(entity.slotInstruction() instanceof FieldInsnNode slotField)
                    || !isArmorSlotField(slotField)) {
                return null;
            }
            return new ColumnProducer(entity.ownerLocal(), slotField.name, entity.startOrdinal());
        }
        int ownerOffset = source == EquipmentLiftPlan.ReadSource.INVENTORY_ARMOR_LIST ? 3 : 2;
        RefinedLocalProducer owner = refinedLocalProducer(real, producer - ownerOffset);
        if (owner == null) {
            return null;
        }
        Integer armorIndex = intConstant(real.get(producer - 1));
        if (armorIndex == null || armorIndex < 0 || armorIndex > 3) {
            return null;
        }
        return new ColumnProducer(owner.ownerLocal(), "armor-index:" + armorIndex, owner.startOrdinal());
    }

    /**
     * The index may come from ILOAD or from an int constant as intConstant defines it.
     */
    private static boolean isIntIndexProducer(AbstractInsnNode instruction) {
        return instruction instanceof VarInsnNode variable && variable.getOpcode() == Opcodes.ILOAD
                || intConstant(instruction) != null;
    }

    /**
     * ICONST_M1 to ICONST_5 map to -1 to 5 by their offset from ICONST_0; BIPUSH, SIPUSH and
     * Integer LDC give their operand.
     */
    private static Integer intConstant(AbstractInsnNode instruction) {
        int opcode = instruction.getOpcode();
        if (opcode >= Opcodes.ICONST_M1 && opcode <= Opcodes.ICONST_5) {
            return opcode - Opcodes.ICONST_0;
        }
        if (instruction instanceof IntInsnNode integer
                && (opcode == Opcodes.BIPUSH || opcode == Opcodes.SIPUSH)) {
            return integer.operand;
        }
        if (instruction instanceof LdcInsnNode constant && constant.cst instanceof Integer value) {
            return value;
        }
        return null;
    }

    /**
     * Matches a GETFIELD named armor of type NonNullList on any owner class.
     */
    private static boolean isInventoryArmorField(FieldInsnNode field) {
        return field.getOpcode() == Opcodes.GETFIELD
                && field.name.equals("armor")
                && field.desc.equals("Lnet/minecraft/core/NonNullList;");
    }

    private static boolean isReferenceOwnerType(Type type) {
        return type != null && type.getSort() == Type.OBJECT;
    }

    private static boolean isEntityAndSlotProducer(List<AbstractInsnNode> real, int producer) {
        return entitySlotProducer(real, producer) != null;
    }

    /**
     * Like isEntityAndSlotProducer but requires the slot to come from a local, as a fold's slot
     * parameter does.
     */
    private static boolean isEntityAndSlotLocalProducer(List<AbstractInsnNode> real, int producer) {
        EntitySlotProducer entity = entitySlotProducer(real, producer);
        return entity != null
                && entity.slotInstruction() instanceof VarInsnNode slot
                && slot.getOpcode() == Opcodes.ALOAD;
    }

    /**
     * The slot must be the instruction just before the read, and the owner load sits before it,
     * possibly behind casts.
     */
    private static EntitySlotProducer entitySlotProducer(List<AbstractInsnNode> real, int producer) {
        if (producer < 2) {
            return null;
        }
        AbstractInsnNode slot = real.get(producer - 1);
        if (!(slot instanceof VarInsnNode variable && variable.getOpcode() == Opcodes.ALOAD)
                && !(slot instanceof FieldInsnNode field && isEquipmentSlotField(field))) {
            return null;
        }
        RefinedLocalProducer owner = refinedLocalProducer(real, producer - 2);
        if (owner == null) {
            return null;
        }
        return new EntitySlotProducer(owner.ownerLocal(), owner.startOrdinal(), slot);
    }

    /**
     * Accepts either owner-ALOAD, armor slot field, read, or parameter-ALOAD, getEntity(), armor
     * slot field, read. In the second form the owner local is the parameter and the accessor is
     * kept so the plan can repeat it.
     */
    private static GuardReadProducer guardReadProducer(
            MethodNode method,
            List<AbstractInsnNode> real,
            int producer
    ) {
        EntitySlotProducer direct = entitySlotProducer(real, producer);
        if (direct != null
                && direct.startOrdinal() == producer - 2
                && direct.slotInstruction() instanceof FieldInsnNode directSlot
                && isArmorSlotField(directSlot)) {
            return new GuardReadProducer(
                    direct.ownerLocal(),
                    directSlot.name,
                    direct.startOrdinal(),
                    null,
                    -1
            );
        }
        if (producer < 3
                || !(real.get(producer - 1) instanceof FieldInsnNode slot)
                || !isArmorSlotField(slot)
                || !(real.get(producer - 2) instanceof MethodInsnNode accessor)
                || !(real.get(producer - 3) instanceof VarInsnNode base)
                || base.getOpcode() != Opcodes.ALOAD
                || !isStableEquipmentOwnerAccessor(method, base, accessor)) {
            return null;
        }
        return new GuardReadProducer(
                base.var,
                slot.name,
                producer - 3,
                new EquipmentLiftPlan.EquipmentOwnerAccessor(
                        accessor.owner,
                        accessor.name,
                        accessor.desc,
                        accessor.getOpcode(),
                        accessor.itf
                ),
                producer - 2
        );
    }

    /**
     * Accepts getEntity() by INVOKEVIRTUAL or INVOKEINTERFACE, returning LivingEntity, Player or
     * ServerPlayer, on a parameter whose declared type is exactly the accessor's owner. The
     * interface flag must match the opcode.
     */
    private static boolean isStableEquipmentOwnerAccessor(
            MethodNode method,
            VarInsnNode base,
            MethodInsnNode accessor
    ) {
        int opcode = accessor.getOpcode();
        if ((opcode != Opcodes.INVOKEVIRTUAL && opcode != Opcodes.INVOKEINTERFACE)
                || !accessor.name.equals("getEntity")
                || Type.getArgumentTypes(accessor.desc).length != 0) {
            return false;
        }
        Type returnType = Type.getReturnType(accessor.desc);
        if (returnType.getSort() != Type.OBJECT
                || !isEquipmentOwnerEntityType(returnType.getInternalName())) {
            return false;
        }
        Type parameter = argumentTypeAtLocal(
                Type.getArgumentTypes(method.desc),
                base.var,
                (method.access & Opcodes.ACC_STATIC) != 0
        );
        return parameter != null
                && parameter.getSort() == Type.OBJECT
                && parameter.getInternalName().equals(accessor.owner)
                && accessor.itf == (opcode == Opcodes.INVOKEINTERFACE);
    }

    private static boolean isEquipmentOwnerEntityType(String internalName) {
        return internalName.equals(LIVING_ENTITY)
                || internalName.equals("net/minecraft/world/entity/player/Player")
                || internalName.equals("net/minecraft/server/level/ServerPlayer");
    }

    // Walks back over CHECKCAST instructions to the local load that supplies the receiver.
    private static RefinedLocalProducer refinedLocalProducer(List<AbstractInsnNode> real, int finalReceiverOrdinal) {
        // Example: ALOAD 1, CHECKCAST Player, CHECKCAST LivingEntity with finalReceiverOrdinal 2
        // gives owner local 1 and start ordinal 0.
        int receiver = finalReceiverOrdinal;
        while (receiver >= 0
                && real.get(receiver) instanceof TypeInsnNode cast
                && cast.getOpcode() == Opcodes.CHECKCAST) {
            receiver--;
        }
        if (receiver < 0
                || !(real.get(receiver) instanceof VarInsnNode ownerLoad)
                || ownerLoad.getOpcode() != Opcodes.ALOAD) {
            return null;
        }
        return new RefinedLocalProducer(ownerLoad.var, receiver);
    }

    /**
     * The owner class is not checked; any instance call named getItemBySlot with the
     * EquipmentSlot-to-ItemStack descriptor counts as a read.
     */
    private static boolean isEquipmentRead(AbstractInsnNode instruction) {
        if (!(instruction instanceof MethodInsnNode method)) {
            return false;
        }
        return method.name.equals("getItemBySlot")
                && method.desc.equals("(Lnet/minecraft/world/entity/EquipmentSlot;)Lnet/minecraft/world/item/ItemStack;")
                && isInstanceCall(method);
    }

    /**
     * INVOKESPECIAL counts as an instance call, so super and private calls match too.
     */
    private static boolean isInstanceCall(MethodInsnNode method) {
        int opcode = method.getOpcode();
        return opcode == Opcodes.INVOKEVIRTUAL
                || opcode == Opcodes.INVOKEINTERFACE
                || opcode == Opcodes.INVOKESPECIAL;
    }

    /**
     * Returns the descriptor char of a numeric type, or the zero char for any type a fold cannot
     * accumulate.
     */
    private static char numericDescriptor(Type type) {
        return switch (type.getSort()) {
            case Type.INT -> 'I';
            case Type.LONG -> 'J';
            case Type.FLOAT -> 'F';
            case Type.DOUBLE -> 'D';
            default -> 0;
        };
    }

    /**
     * Assumes a static method: the local of argument n is the sum of the sizes before it. Example:
     * (J, Object, F) puts argument 2 at local 3.
     */
    private static int argumentLocal(Type[] arguments, int argumentIndex) {
        int local = 0;
        for (int index = 0; index < argumentIndex; index++) {
            local += arguments[index].getSize();
        }
        return local;
    }

    /**
     * Assumes a static method; only analyzeFold and analyzeColumn call this overload, and both
     * require ACC_STATIC.
     */
    private static Type argumentTypeAtLocal(Type[] arguments, int local) {
        return argumentTypeAtLocal(arguments, local, true);
    }

    /**
     * Returns the parameter type whose first local equals local. It returns null for locals that
     * are not parameters and for the second slot of a long or double.
     */
    private static Type argumentTypeAtLocal(Type[] arguments, int local, boolean isStatic) {
        int cursor = isStatic ? 0 : 1;
        for (Type argument : arguments) {
            if (cursor == local) {
                return argument;
            }
            cursor += argument.getSize();
        }
        return null;
    }

    /**
     * Drops labels, line numbers and frames, which have opcode -1. Every ordinal in this class
     * indexes the list returned here.
     */
    static List<AbstractInsnNode> executable(MethodNode method) {
        List<AbstractInsnNode> result = new ArrayList<>();
        for (AbstractInsnNode instruction : method.instructions) {
            if (instruction.getOpcode() >= 0) {
                result.add(instruction);
            }
        }
        return result;
    }

    /**
     * Maps each label to the ordinal of the next real instruction, so a jump target indexes
     * executable(method) directly. A label after the last instruction maps to real.size().
     */
    private static Map<LabelNode, Integer> instructionIndices(MethodNode method) {
        Map<LabelNode, Integer> result = new HashMap<>();
        int realIndex = 0;
        for (AbstractInsnNode instruction : method.instructions) {
            if (instruction instanceof LabelNode label) {
                result.put(label, realIndex);
            } else if (instruction.getOpcode() >= 0) {
                realIndex++;
            }
        }
        return result;
    }

    /**
     * Maps labels to their positions among all nodes; only fingerprint uses it, to hash jump
     * targets.
     */
    private static Map<LabelNode, Integer> labelIndices(MethodNode method) {
        Map<LabelNode, Integer> result = new HashMap<>();
        int index = 0;
        for (AbstractInsnNode instruction : method.instructions) {
            if (instruction instanceof LabelNode label) {
                result.put(label, index);
            }
            index++;
        }
        return result;
    }

    /**
     * The zero byte after each value keeps adjacent strings apart. Example: "ab","c" and "a","bc"
     * hash differently.
     */
    private static void update(MessageDigest digest, String value) {
        digest.update(value.getBytes(StandardCharsets.UTF_8));
        digest.update((byte) 0);
    }

    /**
     * Two lowercase hex digits per byte, high nibble first; the unsigned shift and mask keep
     * negative bytes in range.
     */
    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            result.append(Character.forDigit((value >>> 4) & 0xF, 16));
            result.append(Character.forDigit(value & 0xF, 16));
        }
        return result.toString();
    }

}
