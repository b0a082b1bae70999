// Stand-in for the mixin transformer (part of the launcher, which plays the host's part): applies each
// @ModifyVariable(argsOnly = true, at = @At("HEAD")) method of a listed mixin to the argument of the
// target method that it names; the target calls atHead at its HEAD, without knowing who modifies it.
package net.minecraft.client.main;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

public final class Mixins {
    private record Handler(Object mixin, Method method, int index) {}

    /** Handlers by target, as "class.name(descriptor)". */
    private static final Map<String, List<Handler>> HANDLERS = new ConcurrentHashMap<>();

    static void apply(Class<?> mixinClass) throws Exception {
        Object mixin = mixinClass.getDeclaredConstructor().newInstance();
        for (Method handler : mixinClass.getDeclaredMethods()) {
            ModifyVariable modify = handler.getAnnotation(ModifyVariable.class);
            if (modify == null || !modify.argsOnly() || !modify.at().value().equals("HEAD")) continue;
            handler.setAccessible(true);
            for (Class<?> target : targets(mixinClass)) {
                for (Method method : target.getDeclaredMethods()) {
                    String key = method.getName() + Type.getMethodDescriptor(method);
                    if (!List.of(modify.method()).contains(key)) continue;
                    // The argument modified is the one of the handler's type
                    int index = List.of(method.getParameterTypes()).indexOf(handler.getReturnType());
                    HANDLERS.computeIfAbsent(target.getName() + "." + key, k -> new CopyOnWriteArrayList<>())
                            .add(new Handler(mixin, handler, index));
                }
            }
        }
    }

    /** The classes that @Mixin names; the annotation stays in the class file only, so ASM reads it there. */
    private static List<Class<?>> targets(Class<?> mixinClass) throws Exception {
        List<String> names = new ArrayList<>();
        try (InputStream in = mixinClass.getResourceAsStream(mixinClass.getSimpleName() + ".class")) {
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (!descriptor.equals("Lorg/spongepowered/asm/mixin/Mixin;")) return null;
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visit(String unused, Object value) {
                                    if (value instanceof Type type) names.add(type.getClassName());
                                }
                            };
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
        }
        List<Class<?>> targets = new ArrayList<>();
        for (String name : names) targets.add(Class.forName(name, false, mixinClass.getClassLoader()));
        return targets;
    }

    /** Called at the HEAD of a target method: the argument at index, as the applied handlers leave it. */
    @SuppressWarnings("unchecked")
    public static <T> T atHead(int index, T value) {
        StackWalker.StackFrame caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .walk(frames -> frames.skip(1).findFirst()).orElseThrow();
        String key = caller.getDeclaringClass().getName() + "." + caller.getMethodName() + caller.getDescriptor();
        for (Handler handler : HANDLERS.getOrDefault(key, List.of())) {
            if (handler.index() != index) continue;
            try {
                value = (T) handler.method().invoke(handler.mixin(), value);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return value;
    }
}
