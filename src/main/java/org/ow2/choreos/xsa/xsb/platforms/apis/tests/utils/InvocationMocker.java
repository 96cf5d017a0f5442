/*
 * Collects what a test needs to stage one invocation of a scope: the target scope, an exchange id,
 * input and output data wrapped in DataMocker, and a callback definition built step by step.
 * mockCallback must run before any add method, since each add method writes into the callback
 * definition that mockCallback creates. Every notification or return-to that is added also records
 * its scope, so a test can later check which scopes the callback reaches. createIncomingExchange
 * turns the stored output into the exchange the system sends back.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils;

import java.util.ArrayList;
import java.util.List;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.Exchange;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TPolicy;
import org.ow2.choreos.xsa.xsb.specifications.parsers.scopeMapping.TCallback;
import org.ow2.choreos.xsa.xsb.specifications.parsers.scopeMapping.TGetResponseNotification;
import org.ow2.choreos.xsa.xsb.specifications.parsers.scopeMapping.TNotification;
import org.ow2.choreos.xsa.xsb.specifications.parsers.scopeMapping.TOneWayNotification;
import org.ow2.choreos.xsa.xsb.specifications.parsers.scopeMapping.TReturnTo;
import org.ow2.choreos.xsa.xsb.specifications.parsers.scopeMapping.TTwoWayNotification;

/**
 * Mocks an invocation of a scope of a system: its target scope, its data, and the callback
 * definition whose notifications target other scopes.
 */
public class InvocationMocker {

	protected ScopeMocker target;
	protected String exchangeId;
	protected DataMocker inputData;
	protected DataMocker outputData;
	protected TCallback callbackDef;
	/**
	 * Holds one entry per added notification of any kind, in call order; the same scope may appear
	 * more than once.
	 */
	protected List<ScopeMocker> callbackTargets = new ArrayList<>();
	protected List<ScopeMocker> returnToTargets = new ArrayList<>();

	public InvocationMocker(ScopeMocker target) {
		this.target = target;
	}

	/**
	 * Starts a fresh callback definition; the target lists are not cleared, so scopes recorded for
	 * an earlier definition stay.
	 */
	public void mockCallback(String id) {
		this.callbackDef = new TCallback();
		this.callbackDef.setId(id);
	}

	public void addOneWayNotification(ScopeMocker scope, String targetId, int lease) {
		this.callbackDef.getOneWayNotification().add(notification(new TOneWayNotification(), scope, targetId, lease));
	}

	public void addGetResponseNotification(ScopeMocker scope, String targetId, TPolicy policy, String handle,
			boolean wait, int lease) {
		TGetResponseNotification notification = notification(new TGetResponseNotification(), scope, targetId, lease);
		notification.setPolicy(policy);
		notification.setHandle(handle);
		notification.setWait(wait);
		this.callbackDef.getGetResponseNotification().add(notification);
	}

	public void addTwoWayNotification(ScopeMocker scope, String targetId, String handle, boolean wait,
			String correlation, int lease) {
		TTwoWayNotification notification = notification(new TTwoWayNotification(), scope, targetId, lease);
		notification.setHandle(handle);
		notification.setWait(wait);
		notification.setCorrelation(correlation);
		this.callbackDef.getTwoWayNotification().add(notification);
	}

	public void addReturnTo(ScopeMocker scope, String targetId, int lease) {
		TReturnTo returnTo = new TReturnTo();
		returnTo.setTarget(scope.createTTargScope(targetId));
		returnTo.setLease(lease);
		// setReturnTo keeps only the last return-to, while each call still appends its scope to
		// returnToTargets.
		this.callbackDef.setReturnTo(returnTo);
		this.returnToTargets.add(scope);
	}

	/**
	 * Shared by the three notification kinds: it sets the target scope id and lease, records the
	 * scope, and returns the same object typed as given so the caller can set kind-specific
	 * fields.
	 */
	private <N extends TNotification> N notification(N notification, ScopeMocker scope, String targetId, int lease) {
		notification.setTarget(scope.createTTargScope(targetId));
		notification.setLease(lease);
		this.callbackTargets.add(scope);
		return notification;
	}

	/**
	 * The exchange that the system makes under the handle, carrying the output of the invocation.
	 */
	public Exchange<String> createIncomingExchange(String handle, int idPlatform) {
		Exchange<String> exchange = new Exchange<>(handle, idPlatform);
		// Without output set, the exchange carries no output; with output set, only the first
		// element of the data array is used.
		if (this.outputData != null) {
			exchange.setOutput(this.outputData.getData()[0]);
		}
		return exchange;
	}

	public ScopeMocker getTarget() {
		return this.target;
	}

	public void setInput(String input) throws ChoreosException {
		this.inputData = new DataMocker(input);
	}

	public void setOutput(String output) throws ChoreosException {
		this.outputData = new DataMocker(output);
	}

	public String getExchangeId() {
		return this.exchangeId;
	}

	public void setExchangeId(String exchangeId) {
		this.exchangeId = exchangeId;
	}

	public TCallback getCallbackDef() {
		return this.callbackDef;
	}

	/**
	 * Replacing the definition leaves callbackTargets and returnToTargets as they were.
	 */
	public void setCallbackDef(TCallback callbackDef) {
		this.callbackDef = callbackDef;
	}

	public List<ScopeMocker> getCallbackTargets() {
		return this.callbackTargets;
	}

	public List<ScopeMocker> getReturnToTargets() {
		return this.returnToTargets;
	}

	public DataMocker getInputdata() {
		return this.inputData;
	}

	public DataMocker getOutputData() {
		return this.outputData;
	}
}
