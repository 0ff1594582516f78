/*
 * Wraps one path-traversal file-system rule and precomputes from it the watched taint sources, its
 * allow-or-detect status and whether it logs. logEvent uses these cached values to build a rule
 * event with the failing path and matching taint extensions. It then hands the event to the event
 * service along with the limiter's verdict. Equality is based on the rule alone.
 */
package valvirel.core.armr.filesystem;

import renlera.api.filesystem.ArmrFileSystem;

import java.util.EnumSet;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrTaintedRuleStorage;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventCreator;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintSource;
import valvirel.core.utils.ObjectsUtils;

public final class PathTraversalRuleWrapper {

	private final ArmrFileSystem rule;

	private final EnumSet<TaintSource> taintSources;

	private final boolean isAllowedOrDetect;
	private final boolean shouldLog;

	private final ArmrRuleLimiter ruleLimiter;
	private final ArmrRuleEventService ruleEventService;

	PathTraversalRuleWrapper(ArmrFileSystem rule, ArmrRuleLimiter ruleLimiter, ArmrRuleEventService ruleEventService) {
		this.rule = rule;
		this.ruleLimiter = ruleLimiter;
		this.ruleEventService = ruleEventService;

		// Derived once at construction, so later changes to the rule's data inputs are not seen by
		// this wrapper.
		this.taintSources = ArmrRuleReader.createTaintSources(rule.getDataInputs());
		this.isAllowedOrDetect = ArmrRuleReader.isAllowedOrDetect(rule);
		this.shouldLog = ArmrRuleReader.shouldLog(rule);
	}

	public boolean isAllowedOrDetect() {
		return isAllowedOrDetect;
	}

	/**
	 * The failing condition is used both as the event's condition and as its "path" extension.
	 */
	public void logEvent(String failingCondition, TaintData[] taintData) {
		if (!shouldLog) {
			return;
		}

		ArmrRuleEvent event = ArmrRuleEventCreator.createRuleExecutionEvent(rule, failingCondition);
		event.addSystemExtension("path", failingCondition);
		ArmrTaintedRuleStorage.buildRuleExtensionsFrom(taintData, taintSources).addExtensions(event);
		// The limiter's answer is passed along, not acted on here, so the event service decides
		// what to do with events over the limit.
		ruleEventService.processEvent(event, ruleLimiter.isAboveLimit(rule));
	}

	public EnumSet<TaintSource> getTaintSources() {
		return taintSources;
	}

	/**
	 * Two wrappers for the same rule are equal however they were built, so a hash set keeps only
	 * one per rule.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}

		if (!(other instanceof PathTraversalRuleWrapper)) {
			return false;
		}

		PathTraversalRuleWrapper otherRuleWrapper = (PathTraversalRuleWrapper) other;
		return ObjectsUtils.equals(this.rule, otherRuleWrapper.rule);
	}

	@Override
	public int hashCode() {
		return this.rule.hashCode();
	}
}
