package valvirel.core.policy;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.policy.util.DirWatcher;
import valvirel.core.policy.util.FileEventListener;
import valvirel.core.policy.util.FileWatcher;
import valvirel.core.policy.util.WatchedFileEvent;
import valvirel.core.policy.util.Watcher;

/**
 * com.obnonex.rules.autoreload: polls the rules file and the rules directory and reloads the policy on a change.
 */
public class PolicyUpdaterService implements FileEventListener {
    private final RuleWatcher ruleWatcher;
    private final List<Watcher> watchers = new ArrayList<>();

    public PolicyUpdaterService(RuleWatcher ruleWatcher, Integer intervalSeconds) {
        if (intervalSeconds <= 0) {
            throw new IllegalArgumentException("rules.autoreload.interval must be positive: " + intervalSeconds);
        }
        this.ruleWatcher = ruleWatcher;
        long sleepTime = intervalSeconds * 1000L;
        Set<FileEventListener> listeners = Collections.<FileEventListener>singleton(this);
        watchers.add(new FileWatcher(ruleWatcher.getPolicyFile().getAbsoluteFile(), sleepTime, listeners));
        if (ruleWatcher.getPolicyDir() != null) {
            watchers.add(new DirWatcher(ruleWatcher.getPolicyDir().getPolicyDir(), sleepTime, listeners));
        }
    }

    public void start() {
        for (Watcher watcher : watchers) {
            watcher.startWatching();
        }
    }

    @Override
    public void fileChanged(File file, WatchedFileEvent event) {
        VMLog.info(LogCategory.RULES_UPDATER_SERVICE, "Rules file " + file + " " + event + ", reloading rules");
        ruleWatcher.refreshRules();
    }

    public interface RuleWatcher {
        File getPolicyFile();

        PolicyDir getPolicyDir();

        void refreshRules();
    }
}
