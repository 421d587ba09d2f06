package net.solvolin.phantomequipment.bootstrap;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

/**
 * Scans every method of one class and returns the lift plans it finds, with at most one plan per
 * method. Each method gets the first shape that matches, so the order of the analyzers below
 * decides which plan wins.
 */
final class EquipmentLiftAnalyzer {

    private record PredicateRuntime(String method, String descriptor, int argumentCount) {}

    private record EntitySlotProducer(int ownerLocal, int startOrdinal, AbstractInsnNode slotInstruction) {}

    static final String GET_ITEM_BY_SLOT = "(Lnet/minecraft/world/entity/EquipmentSlot;)Lnet/minecraft/world/item/ItemStack;";
    static final String GET_ARMOR = "(I)Lnet/minecraft/world/item/ItemStack;";
    /**
     * Same descriptor as GET_ARMOR, so a descriptor alone cannot tell the two reads apart.
     */
    static final String GET_INVENTORY_ITEM = "(I)Lnet/minecraft/world/item/ItemStack;";
    static final String GET_ARMOR_SLOTS = "()Ljava/lang/Iterable;";
    static final String NON_NULL_LIST = "Lnet/minecraft/core/NonNullList;";
    static final String ITEM_STACK = "net/minecraft/world/item/ItemStack";
    static final String INVENTORY = "net/minecraft/world/entity/player/Inventory";
    static final String EQUIPMENT_SLOT = "Lnet/minecraft/world/entity/EquipmentSlot;";
    static final String RUNTIME_OWNER = "net/solvolin/phantomequipment/compat/semantic/EquipmentLiftRuntime";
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
    private static final String VISUAL_RENDER_DESCRIPTOR = "(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/world/entity/LivingEntity;FFFFFF)V";
    private static final String VISUAL_RENDER_BRIDGE_DESCRIPTOR = "(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/world/entity/Entity;FFFFFF)V";
    /**
     * The argument list is left open: receiver, slot and stack come first, and the predicate's own
     * arguments are appended after them.
     */
    private static final String RUNTIME_PREFIX = "(Ljava/lang/Object;Lnet/minecraft/world/entity/EquipmentSlot;Lnet/minecraft/world/item/ItemStack;";
    private static final String INVENTORY_RUNTIME_PREFIX = "(Ljava/lang/Object;ILnet/minecraft/world/item/ItemStack;";

    private EquipmentLiftAnalyzer() {}

    static List<EquipmentLiftPlan> analyze(ClassNode owner) {
		EquipmentLiftPlan.StatefulArmorCache stateful = StatefulArmorCacheAnalyzer.analyze(owner);
		// A stateful armor cache plan covers the whole class. When one matches, no per-method
		// plans are produced.
		if (stateful != null) return List.of(stateful);
		List<EquipmentLiftPlan> plans = new ArrayList<>();
        for (MethodNode method : owner.methods) {
            // Skips bodies that have already been lifted, constructors, static initializers and
            // methods without code. Names starting with LIFTED_PREFIX also cover
            // VISUAL_REPLAY_MASK_METHOD.
            if (method.name.startsWith(LIFTED_PREFIX) || method.name.equals("<init>")
                    || method.name.equals("<clinit>")
                    || (method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) continue;
            List<AbstractInsnNode> real = executable(method);
            // A method that already calls claimVisualRenderLayer is skipped, so it is not lifted a
            // second time.
            if (hasVisualReplayClaim(real)) continue;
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
			EquipmentLiftPlan.ReturningGuardedAction returningGuard = ReturningGuardedActionAnalyzer.analyze(owner, method, real);
			if (returningGuard != null) { plans.add(returningGuard); continue; }
			EquipmentLiftPlan.GuardedAction guardedAction = analyzeGuardedAction(owner, method, real);
			if (guardedAction != null) { plans.add(guardedAction); continue; }
			EquipmentLiftPlan.IndependentAnySet independent = analyzeIndependentAnySet(method, real);
			if (independent != null) { plans.add(independent); continue; }
			EquipmentLiftPlan.StackOperation stackOperation =
					analyzeStackOperation(owner, method, real);
			if (stackOperation != null) { plans.add(stackOperation); continue; }
			EquipmentLiftPlan.Discovery discovery =
					analyzeDiscovery(owner, method, real);
			if (discovery != null) { plans.add(discovery); continue; }
			// This is the broadest shape and returns an empty list when nothing matches, so it
			// stays last.
			plans.addAll(analyzeAny(method, real));
		}
		return List.copyOf(plans);
	}

	private static EquipmentLiftPlan.VisualGuardedRender analyzeVisualGuardedRender(
			ClassNode owner, MethodNode method, List<AbstractInsnNode> real) {
		if (!method.name.equals("render")
				|| !method.desc.equals(VISUAL_RENDER_DESCRIPTOR)
				|| !RENDER_LAYER.equals(owner.superName)
				|| (method.access & (Opcodes.ACC_STATIC | Opcodes.ACC_SYNCHRONIZED
				| Opcodes.ACC_BRIDGE)) != 0 || !method.tryCatchBlocks.isEmpty()
				|| real.size() < 10
				|| !hasEntityRenderBridge(owner, method)) return null;
		// Expected prefix: a slot read producing the stack starts at ordinal 0, then ASTORE and
		// ALOAD of the same local at 3 and 4, a GETSTATIC object constant at 5, a one-argument
		// ItemStack predicate at 6, and IFEQ or IFNE at 7.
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
		Map<LabelNode, Integer> targets = instructionIndices(method);
		Integer target = targets.get(jump.label);
		if (target == null) return null;
		// The guard jump sits at ordinal 7, so falling through continues at 8.
		int fallthrough = 8;
		// IFNE jumps when the predicate is true and IFEQ jumps when it is false. For IFEQ the true
		// path is therefore the fallthrough at 8.
		int trueSuccessor = jump.getOpcode() == Opcodes.IFNE
				? target : fallthrough;
		int falseSuccessor = jump.getOpcode() == Opcodes.IFEQ
				? target : fallthrough;
		// The true path must start after the guard. The false path must be a bare RETURN, so a
		// failed check renders nothing.
		if (trueSuccessor == falseSuccessor || trueSuccessor <= 7
				|| trueSuccessor >= real.size() || falseSuccessor < 0
				|| falseSuccessor >= real.size()
				|| real.get(falseSuccessor).getOpcode() != Opcodes.RETURN
				|| !isDominatedRenderTail(real, targets, trueSuccessor, 7)) return null;
		return new EquipmentLiftPlan.VisualGuardedRender(method.name, method.desc,
				fingerprint(method), producer.ownerLocal(), trueSuccessor,
				1 << armorSlotIndex(slotField.name));
	}

	private static boolean isSupportedVisualPredicate(MethodInsnNode predicate,
			FieldInsnNode expected) {
		// The predicate must be an ItemStack instance call. Its single argument type must equal
		// the GETSTATIC field type exactly, with no subtype or boxing match.
		if (!predicate.owner.equals(ITEM_STACK) || !isInstanceCall(predicate)) return false;
		PredicateRuntime runtime = predicateRuntime(predicate, EquipmentLiftPlan.ReadSource.ENTITY_SLOT);
		if (runtime == null || runtime.argumentCount() != 1) return false;
		Type[] arguments = Type.getArgumentTypes(predicate.desc);
		return arguments.length == 1 && arguments[0].getDescriptor().equals(expected.desc);
	}

	/**
	 * Requires the public synthetic bridge render(..., Entity, ...) that does nothing but forward
	 * to the typed render. Its body is exactly 14 instructions: ALOAD 0..2, ILOAD 3, ALOAD 4,
	 * CHECKCAST LivingEntity, six FLOADs, INVOKEVIRTUAL, RETURN.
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
			// Each float takes one local slot after the entity in local 4. Ordinals 6..11 must
			// therefore load locals 5..10 in order.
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
		// The walk only moves forward, and each ordinal carries the pose depth it is reached with.
		// Paths that merge must agree on that depth.
		ArrayDeque<Integer> pending = new ArrayDeque<>();
		Set<Integer> visited = new HashSet<>();
		Map<Integer, Integer> poseDepths = new HashMap<>();
		pending.add(actionStart);
		poseDepths.put(actionStart, 0);
		boolean publishedTail = false;
		int returnOrdinal = -1;
		while (!pending.isEmpty()) {
			int ordinal = pending.removeFirst();
			if (ordinal < 0 || ordinal >= real.size()) return false;
			if (!visited.add(ordinal)) continue;
			// A path that leads back to the guard or before it counts as leaving the guarded
			// region.
			if (ordinal <= guardJump) return false;
			AbstractInsnNode instruction = real.get(ordinal);
			int opcode = instruction.getOpcode();
			int poseDepth = poseDepths.get(ordinal);
			if (opcode == Opcodes.RETURN) {
				if (poseDepth != 0) return false;
				// All paths must end at one and the same RETURN instruction.
				if (returnOrdinal >= 0 && returnOrdinal != ordinal) return false;
				returnOrdinal = ordinal;
				continue;
			}
			// Value returns, throws, subroutines, monitors and switches are all rejected. This
			// keeps the tail a straight forward graph with a single void exit.
			if ((opcode >= Opcodes.IRETURN && opcode < Opcodes.RETURN)
					|| opcode == Opcodes.ATHROW || opcode == Opcodes.JSR
					|| opcode == Opcodes.RET || opcode == Opcodes.MONITORENTER
					|| opcode == Opcodes.MONITOREXIT
					|| instruction instanceof TableSwitchInsnNode
					|| instruction instanceof LookupSwitchInsnNode) return false;
			int poseDelta = renderPoseDepthDelta(real, ordinal);
			// MIN_VALUE means a push or pop on a pose stack not loaded from local 1. A negative
			// depth means popPose ran without a matching pushPose.
			if (poseDelta == Integer.MIN_VALUE || poseDepth + poseDelta < 0) return false;
			int successorPoseDepth = poseDepth + poseDelta;
			// Set only once a non-RETURN instruction is reached. A tail made of a bare RETURN is
			// therefore rejected at the end.
			publishedTail = true;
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

	private static boolean addForwardRenderSuccessor(ArrayDeque<Integer> pending,
			int ordinal, int successor, int actionStart, int size, int poseDepth,
			Map<Integer, Integer> poseDepths) {
		// A successor must lie strictly after the current ordinal and inside the tail. Any back
		// edge, and so any loop, fails the check.
		if (successor < actionStart || successor >= size || successor <= ordinal) return false;
		Integer previousDepth = poseDepths.putIfAbsent(successor, poseDepth);
		// Compares the stored depth with the new one. Two paths reaching the same ordinal with
		// different push counts fail.
		if (previousDepth != null && previousDepth != poseDepth) return false;
		pending.add(successor);
		return true;
	}

	private static int renderPoseDepthDelta(List<AbstractInsnNode> real, int ordinal) {
		AbstractInsnNode instruction = real.get(ordinal);
		if (!(instruction instanceof MethodInsnNode call)
				|| !call.owner.equals(POSE_STACK) || !call.desc.equals("()V")
				|| (!call.name.equals("pushPose") && !call.name.equals("popPose"))) return 0;
		// Only calls whose receiver is loaded from local 1 immediately before are counted. The
		// ordinal 0 check keeps the lookback inside the list.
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
	 * SHA-256 over name, descriptor, access, then each real opcode with its operands. Labels, line
	 * numbers and frames have negative opcodes and are skipped. Jump targets are hashed by label
	 * position rather than by object identity.
	 */
	static String fingerprint(MethodNode method) {
        MessageDigest digest;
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
     * Runs ASM's BasicInterpreter data-flow check on every method with code, including
     * constructors and lifted bodies. Any failure, checked or runtime, makes the whole class
     * invalid.
     */
    static boolean isStructurallyValid(ClassNode owner) {
        for (MethodNode method : owner.methods) {
            if ((method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) continue;
            try { new Analyzer<>(new BasicInterpreter()).analyze(owner.name, method); }
            catch (AnalyzerException | RuntimeException exception) { return false; }
        }
        return true;
    }

    /**
     * Applies only when the method contains exactly one equipment read. Inventory getItem reads
     * and reads that are not direct producers give no plan.
     */
    private static List<EquipmentLiftPlan> analyzeAny(MethodNode method, List<AbstractInsnNode> real) {
        int equipmentReads = 0;
        int producer = -1;
        EquipmentLiftPlan.ReadSource source = null;
        for (int index = 0; index < real.size(); index++) {
            EquipmentLiftPlan.ReadSource candidate = equipmentReadSource(real, index);
            if (candidate != null) {
                // Keeps the last read seen. This is meaningful only because more than one read is
                // rejected below.
                equipmentReads++; producer = index; source = candidate;
            }
        }
        if (equipmentReads != 1 || source == null || source == EquipmentLiftPlan.ReadSource.INVENTORY_GET_ITEM
                || !isDirectReadProducer(real, producer, source)) return List.of();
        EquipmentLiftPlan.Any plan = directPredicatePlan(method, real, producer, source);
        return plan == null ? List.of() : List.of(plan);
    }

    private static EquipmentLiftPlan.Any directPredicatePlan(
            MethodNode method, List<AbstractInsnNode> real, int producer,
            EquipmentLiftPlan.ReadSource source) {
        // Looks at most six instructions past the producer. For example, a producer at 10 scans
        // 11..16.
        int limit = Math.min(real.size(), producer + 7);
        int relativeDepth = 0;
        for (int index = producer + 1; index < limit; index++) {
            AbstractInsnNode instruction = real.get(index);
            if (instruction instanceof MethodInsnNode terminal
                    && terminal.owner.equals(ITEM_STACK)) {
                PredicateRuntime runtime = predicateRuntime(terminal, source);
                // The first ItemStack call ends the scan either way. It must find exactly as many
                // values pushed since the read as the predicate takes in arguments.
                if (runtime == null || relativeDepth != runtime.argumentCount()) return null;
                return new EquipmentLiftPlan.Any(method.name, method.desc,
                        fingerprint(method), source, producer, index, runtime.method(),
                        runtime.descriptor());
            }
            int newDepth = expectedArgumentDepth(instruction, relativeDepth);
            if (newDepth < 0) return null;
            relativeDepth = newDepth;
        }
        return null;
    }

}
