package dev.mc3.worldgen;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Deterministic tie-breaking for the biome climate R-tree.
 *
 * <p>Bytecode patches make {@code Climate.RTree.SubTree.search} resolve equal distances by a total
 * order on leaf content instead of arrival order, and route {@code Climate.ParameterList} lookups
 * through a {@code ClimateFlatIndex}.
 */
public final class ClimateTieBreak {

    /** Orders two leaves by parameter bounds, then by dimension count, then by the value's text. */
    static int compareLeaves(final Object a, final Object b) {
        // A zero result for two distinct leaves is possible when bounds, dimension count and value
        // text all match; prefer then keeps the current best.
        try {
            Object[] ra = (Object[]) parameterSpaceField(a).get(a);
            Object[] rb = (Object[]) parameterSpaceField(b).get(b);
            // Dimensions are compared pairwise up to the shorter array, and each dimension orders
            // by min first and only then by max.
            for (int dimension = 0; dimension < Math.min(ra.length, rb.length); dimension++) {
                final int byMin = Long.compare(bound(ra[dimension], 0), bound(rb[dimension], 0));
                if (byMin != 0) {
                    return byMin;
                }
                final int byMax = Long.compare(bound(ra[dimension], 1), bound(rb[dimension], 1));
                if (byMax != 0) {
                    return byMax;
                }
            }
            // The shorter parameter space orders first only when every shared dimension matches.
            final int byLength = Integer.compare(ra.length, rb.length);
            if (byLength != 0) {
                return byLength;
            }
            /* Coincident parameter points fall back to the string form of the leaf value. */
            return String.valueOf(leafValueField(a).get(a)).compareTo(String.valueOf(leafValueField(b).get(b)));
        } catch (final ReflectiveOperationException exception) {
            // Reflection failures from get or invoke become unchecked, so the patched search fails
            // instead of quietly ordering by arrival.
            throw new IllegalStateException("Climate R-tree layout changed", exception);
        }
    }

    private ClimateTieBreak() {}

    /* =========================================================================
     * Search comparison: nearer leaf wins, ties go to the smaller leaf.
     * ========================================================================= */

    /**
     * Returns whether the candidate replaces the current best. A strictly smaller distance wins; on an
     * equal distance the candidate wins if there is no best yet, or if it orders before the best leaf.
     */
    public static boolean prefer(final long best, final long candidate, final Object candidateLeaf, final @Nullable Object bestLeaf) {
        // Distances are compared as signed longs; a smaller candidate wins outright and a larger
        // one never does.
        if (best != candidate) {
            return best > candidate;
        }
        // A leaf never replaces itself, and leaves that compare equal keep the current best, so
        // only a strictly smaller leaf takes over a tie.
        return bestLeaf == null ? true : candidateLeaf != bestLeaf && ClimateTieBreak.compareLeaves(candidateLeaf, bestLeaf) < 0;
    }

    /* =========================================================================
     * Transform 1: SubTree.search
     * ========================================================================= */

    public static final String SUBTREE_CLASS = "net/minecraft/world/level/biome/Climate$RTree$SubTree";

    /**
     * Patch the first two distance comparisons inside {@code search}; later ones are left alone.
     */
    public static boolean patchSubTree(final ClassNode subTree) {
        Objects.requireNonNull(subTree, "subTree");
        // Only the first search method whose descriptor starts with a long array is patched, and
        // its result is returned even if another overload follows.
        for (final MethodNode method : subTree.methods) {
            if (method.name.equals("search") && method.desc.startsWith("([J")) {
                return patchSearch(method);
            }
        }
        return false;
    }

    private static final String HELPER = "dev/mc3/worldgen/ClimateTieBreak";

    private static boolean patchSearch(final MethodNode method) {
        final InsnList instructions = method.instructions;
        int lcmps = 0;
        for (AbstractInsnNode node = instructions.getFirst(); node != null; node = node.getNext()) {
            if (node.getOpcode() != Opcodes.LCMP) {
                continue;
            }
            final AbstractInsnNode jump = node.getNext();
            // Only an LCMP directly followed by IFLE counts; other comparisons are skipped and do
            // not advance the count.
            if (!(jump instanceof JumpInsnNode) || jump.getOpcode() != Opcodes.IFLE) {
                continue;
            }
            lcmps++;
            // IFLT jumps only on a strictly negative LCMP result, so equal distances now fall
            // through where IFLE used to jump.
            if (lcmps == 1) {
                /* First comparison: jump on strictly less instead of less-or-equal. */
                ((JumpInsnNode) jump).setOpcode(Opcodes.IFLT);
            } else if (lcmps == 2) {
                /* Second comparison: replace lcmp with a call to prefer, including ties. */
                final InsnList replacement = new InsnList();
                // The two longs already on the stack become prefer's best and candidate in push
                // order, followed by the two leaves loaded here.
                replacement.add(new VarInsnNode(Opcodes.ALOAD, 13)); // the candidate leaf
                replacement.add(new VarInsnNode(Opcodes.ALOAD, 6)); // the current best leaf (may be null)
                replacement.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HELPER, "prefer", "(JJLjava/lang/Object;Ljava/lang/Object;)Z", false));
                instructions.insertBefore(node, replacement);
                /* prefer leaves one int on the stack; jump to the old target when it returns false. */
                final JumpInsnNode result = new JumpInsnNode(Opcodes.IFEQ, ((JumpInsnNode) jump).label);
                // The IFEQ is anchored on the old jump before LCMP and IFLE are removed, so both
                // anchors still exist while inserting.
                instructions.insert(jump, result);
                instructions.remove(node);
                instructions.remove(jump);
                // Two references go on top of two longs that take four slots, so the peak rises by
                // two.
                method.maxStack += 2;
                return true;
            }
        }
        // Returns false when fewer than two matching comparisons exist, although a single match
        // has already been rewritten to IFLT.
        return false;
    }

    /* =========================================================================
     * Reflective access to leaf and Climate.Parameter members
     * ========================================================================= */

    private static long bound(final Object parameter, final int which) throws ReflectiveOperationException {
        // Index 0 is min and 1 is max, as laid out in BOUNDS; the accessor's boxed result is
        // unboxed to long.
        final Method[] methods = BOUNDS.get(parameter.getClass());
        return (long) methods[which].invoke(parameter);
    }

    private static Field parameterSpaceField(final Object leaf) {
        return FIELDS.get(leaf.getClass())[0];
    }

    private static Field leafValueField(final Object leaf) {
        return FIELDS.get(leaf.getClass())[1];
    }

    /* =========================================================================
     * Transform 2: ParameterList flat index
     * ========================================================================= */

    public static final String PARAMETER_LIST_CLASS = "net/minecraft/world/level/biome/Climate$ParameterList";

    private static final String FLAT = "dev/mc3/worldgen/ClimateFlatIndex";
    private static final String FLAT_FIELD = "mc3Flat";

    /**
     * Add a field holding a {@code ClimateFlatIndex} built from {@code ParameterList.index} at the end
     * of the constructor, and make {@code findValueIndex} use it whenever it is set.
     */
    public static boolean patchParameterList(final ClassNode list) {
        Objects.requireNonNull(list, "list");
        FieldNode index = null;
        for (final FieldNode field : list.fields) {
            // If several fields share the name, the last one listed is used.
            if (field.name.equals("index")) {
                index = field;
            }
        }
        MethodNode constructor = null;
        MethodNode findValueIndex = null;
        for (final MethodNode method : list.methods) {
            if (method.name.equals("<init>") && method.desc.equals("(Ljava/util/List;)V")) {
                constructor = method;
            } else if (method.name.equals("findValueIndex")
                    && method.desc.equals("(Lnet/minecraft/world/level/biome/Climate$TargetPoint;)Ljava/lang/Object;")) {
                findValueIndex = method;
            }
        }
        // The class is left untouched unless the field, the constructor and findValueIndex are all
        // present.
        if (index == null || constructor == null || findValueIndex == null) {
            return false;
        }

        /* Build the flat index just before the constructor's last return. */
        AbstractInsnNode tail = constructor.instructions.getLast();
        // Only the last RETURN gets the build; any other return path leaves mc3Flat null, and
        // findValueIndex treats that as absent.
        while (tail != null && tail.getOpcode() != Opcodes.RETURN) {
            tail = tail.getPrevious();
        }
        if (tail == null) {
            return false;
        }
        list.fields.add(new FieldNode(Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, FLAT_FIELD, 'L' + FLAT + ';', null, null));
        final InsnList build = new InsnList();
        build.add(new VarInsnNode(Opcodes.ALOAD, 0));
        build.add(new VarInsnNode(Opcodes.ALOAD, 0));
        build.add(new FieldInsnNode(Opcodes.GETFIELD, list.name, index.name, index.desc));
        build.add(new MethodInsnNode(Opcodes.INVOKESTATIC, FLAT, "build", "(Ljava/lang/Object;)L" + FLAT + ';', false));
        build.add(new FieldInsnNode(Opcodes.PUTFIELD, list.name, FLAT_FIELD, 'L' + FLAT + ';'));
        constructor.instructions.insertBefore(tail, build);
        // Peak depth is two: this and the index, then this and the built result.
        constructor.maxStack = Math.max(constructor.maxStack, 2);

        /* Route findValueIndex through the flat index, falling back to the original. */
        final LabelNode vanilla = new LabelNode();
        final InsnList route = new InsnList();
        route.add(new VarInsnNode(Opcodes.ALOAD, 0));
        route.add(new FieldInsnNode(Opcodes.GETFIELD, list.name, FLAT_FIELD, 'L' + FLAT + ';'));
        // A null field, as on a constructor path that skipped the build, falls through to the
        // original body.
        route.add(new JumpInsnNode(Opcodes.IFNULL, vanilla));
        route.add(new VarInsnNode(Opcodes.ALOAD, 0));
        route.add(new FieldInsnNode(Opcodes.GETFIELD, list.name, FLAT_FIELD, 'L' + FLAT + ';'));
        route.add(new VarInsnNode(Opcodes.ALOAD, 1));
        route.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, FLAT, "find", "(Lnet/minecraft/world/level/biome/Climate$TargetPoint;)Ljava/lang/Object;", false));
        route.add(new InsnNode(Opcodes.ARETURN));
        route.add(vanilla);
        // The fallback label is both a jump target and the old first instruction, so its frame
        // repeats the entry locals with an empty stack.
        route.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
        // insert with no anchor puts the route at the very start of findValueIndex.
        findValueIndex.instructions.insert(route);
        findValueIndex.maxStack = Math.max(findValueIndex.maxStack, 2);
        return true;
    }

    /**
     * Lookups are cached per leaf class; a failed lookup throws, is not cached and is retried on
     * the next call.
     */
    private static final ClassValue<Field[]> FIELDS = new ClassValue<>() {
        @Override
        protected Field[] computeValue(final Class<?> leaf) {
            try {
                // parameterSpace is declared on the leaf's superclass, and value on the leaf class
                // itself.
                final Field space = leaf.getSuperclass().getDeclaredField("parameterSpace");
                final Field value = leaf.getDeclaredField("value");
                space.setAccessible(true);
                value.setAccessible(true);
                return new Field[] {space, value};
            } catch (final ReflectiveOperationException exception) {
                throw new IllegalStateException("Climate R-tree layout changed", exception);
            }
        }
    };

    private static final ClassValue<Method[]> BOUNDS = new ClassValue<>() {
        @Override
        protected Method[] computeValue(final Class<?> parameter) {
            try {
                // getMethod finds only public no-argument min and max.
                return new Method[] {parameter.getMethod("min"), parameter.getMethod("max")};
            } catch (final ReflectiveOperationException exception) {
                throw new IllegalStateException("Climate.Parameter layout changed", exception);
            }
        }
    };
}
