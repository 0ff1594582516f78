package valvirel.core.apip.spring.boot.discovery;

import valvirel.core.trampolines.SpringBootApplicationStartTrampoline;

public final class SpringBootApplicationStartTrampolineImpl extends SpringBootApplicationStartTrampoline {

    @Override
    protected void addShutdownHookImpl(Thread hook) {
        if ("SpringApplicationShutdownHook".equals(hook.getName()) || "SpringContextShutdownHook".equals(hook.getName())) {
            SpringBootApplicationContextAccess.applicationStarted(hook);
        }
    }
}
