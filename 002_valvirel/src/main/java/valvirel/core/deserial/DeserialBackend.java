package valvirel.core.deserial;

import renlera.api.marshal.ArmrMarshal;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.ArmrStorageUtils;
import valvirel.core.armr.marshal.MarshalRuleStorage;
import valvirel.core.armr.storage.holder.StorageHolder;
import valvirel.core.policy.ArmrRulesBackend;

/**
 * marshal(...) rules. While a thread deserializes (Java or XMLDecoder) it has no privileges: an rce() rule refuses
 * each privileged operation not listed in AllowDeserialPrivileges; a dos() rule limits the bytes a stream reads.
 */
public final class DeserialBackend implements ArmrRulesBackend<ArmrMarshal> {
    private final StorageHolder<MarshalRuleStorage> storageHolder = StorageHolder.createSimpleHolder();
    // per thread: {deserialization depth, bytes read by object streams since the outermost one started}
    private final ThreadLocal<long[]> state = ThreadLocal.withInitial(() -> new long[2]);
    private final ArmrRuleServices armrRuleServices;
    private final List<String> allowedPrivileges;
    private final DeserialConfiguration configuration;

    public DeserialBackend(boolean isDebug, ArmrRuleServices armrRuleServices, String[] allowedPrivileges,
            DeserialConfiguration configuration) {
        this.armrRuleServices = armrRuleServices;
        this.allowedPrivileges = Arrays.asList(allowedPrivileges);
        this.configuration = configuration;
    }

    @Override
    public boolean applyRules(Collection<ArmrMarshal> rules) {
        return ArmrStorageUtils.configureAndApply(new MarshalRuleStorage(armrRuleServices), rules, storageHolder);
    }

    public MarshalRuleStorage getMarshalStorage() {
        return storageHolder.get();
    }

    public boolean isExternalXmlEnabled() {
        MarshalRuleStorage storage = storageHolder.get();
        return storage != null && storage.hasXXEConfiguration();
    }

    void enterDeserialization() {
        long[] s = state.get();
        if (s[0]++ == 0) {
            s[1] = 0;
        }
    }

    void exitDeserialization() {
        state.get()[0]--;
    }

    boolean isDeserializing() {
        return state.get()[0] > 0;
    }

    // a privileged operation (e.g. "exec", "file") on this thread: refused during deserialization unless allowed
    public void checkPrivilege(String privilege, String operation) {
        MarshalRuleStorage storage = storageHolder.get();
        ArmrMarshal rule = storage == null ? null : storage.getRceRule();
        if (rule == null || !isDeserializing() || allowedPrivileges.contains(privilege)) {
            return;
        }
        String reason = "Privilege '" + privilege + "' is not available during deserialization";
        storage.log(rule, reason, operation);
        if (ArmrRuleReader.isProtect(rule)) {
            throw new SecurityException(reason + ": " + operation);
        }
    }

    // bytes read by an object stream: true when a dos() rule protects and this deserialization read more than DeserialMaxRead
    boolean refuseRead(int bytesRead) {
        MarshalRuleStorage storage = storageHolder.get();
        ArmrMarshal rule = storage == null ? null : storage.getDosRule();
        long[] s = state.get();
        if (rule == null || s[0] == 0 || bytesRead <= 0) {
            return false;
        }
        s[1] += bytesRead;
        if (s[1] <= configuration.getMaxRead()) {
            return false;
        }
        if (s[1] - bytesRead <= configuration.getMaxRead()) {
            storage.log(rule, Messages.Deserial.CWE_400, "deserialization read more than " + configuration.getMaxRead() + " bytes");
        }
        return ArmrRuleReader.isProtect(rule);
    }
}
