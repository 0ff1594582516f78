package valvirel.core.agent;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import valvirel.core.recompiler.HookRegistry;
import valvirel.core.trampolines.ReflectTrampoline;

/** Routes Method.invoke of a hooked method to its trampoline entry, as a rewritten call site would. */
final class ReflectTrampolineImpl extends ReflectTrampoline {
	private final HookRegistry hookRegistry;

	ReflectTrampolineImpl(final HookRegistry hookRegistry) {
		this.hookRegistry = hookRegistry;
	}

	@Override
	protected Object[] redirectImpl(final Method method, final Object receiver, final Object[] args) {
		final Method entry = method == null ? null : hookRegistry.findCallHookEntry(method);
		if(entry == null) {
			return new Object[] { method, receiver, args };
		}
		if(Modifier.isStatic(method.getModifiers())) {
			return new Object[] { entry, null, args };
		}
		final int count = args == null ? 0 : args.length;
		final Object[] entryArgs = new Object[count + 1];
		entryArgs[0] = receiver;
		if(count > 0) {
			System.arraycopy(args, 0, entryArgs, 1, count);
		}
		return new Object[] { entry, null, entryArgs };
	}
}
