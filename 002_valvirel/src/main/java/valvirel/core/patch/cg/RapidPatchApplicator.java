package valvirel.core.patch.cg;

import renlera.api.rapidpatch.RapidPatch;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.zip.GZIPInputStream;

import valvirel.core.Messages;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.patch.cg.patchfile.PatchDescription;
import valvirel.core.policy.ArmrRulesBackend;

/**
 * rapidpatch(...) rules: each replaces the class file of the named class (data: base64 of the gzipped class file)
 */
public final class RapidPatchApplicator implements ArmrRulesBackend<RapidPatch> {
    private final ArmrRuleEventService ruleEventService;
    private final CoarseGrainedPatchService patchService;

    public RapidPatchApplicator(ArmrRuleEventService ruleEventService, CoarseGrainedPatchService patchService) {
        this.ruleEventService = ruleEventService;
        this.patchService = patchService;
    }

    @Override
    public boolean applyRules(Collection<RapidPatch> rules) {
        List<PatchDescription> patches = new ArrayList<>();
        for (RapidPatch rule : rules) {
            String className = rule.getClassName().toString();
            byte[] compressed;
            try {
                compressed = Base64.getDecoder().decode(rule.getData().toString());
            } catch (IllegalArgumentException e) {
                ruleEventService.processRuleLinkError(rule, Messages.rapidPatchExtractionFailure(className));
                continue;
            }
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
                patches.add(new PatchDescription(className.replace('.', '/'), in.readAllBytes()));
            } catch (IOException e) {
                ruleEventService.processRuleLinkError(rule, Messages.rapidPatchCompressionError(className));
                continue;
            }
            ruleEventService.processRuleLink(rule);
        }
        // replaces the previous patches: classes patched before or now are redefined
        patchService.setPatches(patches);
        return !patches.isEmpty();
    }
}
