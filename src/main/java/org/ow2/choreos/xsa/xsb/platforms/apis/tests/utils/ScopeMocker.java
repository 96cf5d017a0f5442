/*
 * Holds one test scope at three levels, mainscope, subscope and subsubscope. Each level is built
 * from an XML string parsed into a DOM element and is paired with a Mockito mock of the matching
 * ID object; an endpoint is kept as well. The constructors call mockSystemId and then
 * mockScopeIds, which fill these fields. createGATScope and createTTargScope then assemble GA
 * scope and target-scope objects from whatever the fields hold at call time, and any level never
 * set is passed on as null.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.IOException;

import org.custommonkey.xmlunit.XMLUnit;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TScopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSubscopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSystemID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TMainscope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TSubscope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TSubsubscope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TScope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.scopeMapping.TTargetScope;
import org.xml.sax.SAXException;

public class ScopeMocker implements Cloneable {

	protected TMainscope mainscope;
	protected TSubscope subscope;
	protected TSubsubscope subsubscope;
	protected TSystemID systemId;
	protected TScopeID scopeId;
	protected TSubscopeID subscopeId;
	/**
	 * The XML text each matching level was parsed from.
	 */
	protected String stringMainscope;
	protected String stringSubscope;
	protected String stringSubsubscope;
	protected TTargetScope mappingTarget;
	/**
	 * Set to the system id string by mockSystemId and setSystemId, and overwritten by setEndpoint.
	 */
	protected String endpoint;

	public ScopeMocker() {
	}
	
	public ScopeMocker(String systemId) throws SAXException, IOException {
		mockSystemId(systemId);
	}

	public ScopeMocker(String systemId, String scopeId, String subscopeId) throws SAXException, IOException {
		mockSystemId(systemId);
		mockScopeIds(scopeId, subscopeId);
	}
	
	public TScope createGATScope(){
		TScope scope = new TScope();
		scope.setMainscope(mainscope);
		scope.setSubscope(subscope);
		scope.setSubsubscope(subsubscope);
		return scope;
	}
	
	public void mockSystemId(String systemId) throws SAXException, IOException {
		// The mock answers getId with the given string; its other methods return Mockito defaults.
		this.systemId = mock(TSystemID.class);
		when(this.systemId.getId()).thenReturn(systemId);
		this.stringMainscope = UnitMocker.generateDomMainscope(systemId);
		org.w3c.dom.Element elt = XMLUnit.buildTestDocument(this.stringMainscope).getDocumentElement();
		// cloneNode(true) gives a copy of the root with all its descendants and no parent, which
		// becomes the mainscope content. A malformed string makes buildTestDocument throw
		// SAXException before this point.
		elt = (org.w3c.dom.Element) elt.cloneNode(true);
		mainscope = new TMainscope();
		mainscope.setAny(elt);
		
		endpoint = systemId;
	}

	public void mockScopeIds(String scopeId, String subscopeId) throws SAXException, IOException {
		// A null id skips its level, leaving that field and its string unchanged, which means null
		// on a fresh instance. For example, new ScopeMocker("s", "a", null) has a subscope but no
		// subsubscope.
		if ( scopeId != null ){
			this.scopeId = mock(TScopeID.class);
			when(this.scopeId.getId()).thenReturn(scopeId);
			stringSubscope = UnitMocker.generateDomSubscope(scopeId);
			org.w3c.dom.Element elt = XMLUnit.buildTestDocument(stringSubscope).getDocumentElement();
			elt = (org.w3c.dom.Element) elt.cloneNode(true);
			subscope = new TSubscope();
			subscope.setAny(elt);
		}
		if ( subscopeId != null ){
			this.subscopeId = mock(TSubscopeID.class);
			when(this.subscopeId.getId()).thenReturn(subscopeId);
			this.stringSubsubscope = UnitMocker.generateDomSubsubscope(subscopeId);
			org.w3c.dom.Element elt = XMLUnit.buildTestDocument(stringSubsubscope).getDocumentElement();
			elt = (org.w3c.dom.Element) elt.cloneNode(true);
			subsubscope = new TSubsubscope();
			subsubscope.setAny(elt);
		}
	}

	@Override
	public ScopeMocker clone() throws CloneNotSupportedException {
		// super.clone already copies every field, endpoint and mappingTarget included. The copy
		// shares all referenced objects with the original, so a change to a shared DOM element
		// shows in both, while reassigning a field through a setter affects only one.
		ScopeMocker scope = (ScopeMocker) super.clone();
		scope.mainscope = this.mainscope;
		scope.subscope = this.subscope;
		scope.subsubscope = this.subsubscope;
		scope.systemId = this.systemId;
		scope.scopeId = this.scopeId;
		scope.subscopeId = this.subscopeId;
		scope.stringMainscope = this.stringMainscope;
		scope.stringSubscope = this.stringSubscope;
		scope.stringSubsubscope = this.stringSubsubscope;
		return scope;
	}

	public TMainscope getMainscope() {
		return mainscope;
	}

	public void setMainscope(TMainscope mainscope) {
		this.mainscope = mainscope;
	}

	public TSubscope getSubscope() {
		return subscope;
	}

	public void setSubscope(TSubscope subscope) {
		this.subscope = subscope;
	}

	public TSubsubscope getSubsubscope() {
		return subsubscope;
	}

	public void setSubsubscope(TSubsubscope subsubscope) {
		this.subsubscope = subsubscope;
	}

	public TSystemID getSystemId() {
		return systemId;
	}

	public void setSystemId(TSystemID systemId) {
		this.systemId = systemId;
		// Keeps endpoint in step with the new id; a null systemId throws NullPointerException
		// here.
		this.endpoint = systemId.getId();
	}

	public TScopeID getScopeId() {
		return scopeId;
	}

	public void setScopeId(TScopeID scopeId) {
		this.scopeId = scopeId;
	}

	public TSubscopeID getSubscopeId() {
		return subscopeId;
	}

	public void setSubscopeId(TSubscopeID subscopeId) {
		this.subscopeId = subscopeId;
	}

	public String getStringMainscope() {
		return stringMainscope;
	}

	public void setStringMainscope(String stringMainscope) {
		this.stringMainscope = stringMainscope;
	}

	public String getStringSubscope() {
		return stringSubscope;
	}

	public void setStringSubscope(String stringSubscope) {
		this.stringSubscope = stringSubscope;
	}

	public String getStringSubsubscope() {
		return stringSubsubscope;
	}

	public void setStringSubsubscope(String stringSubsubscope) {
		this.stringSubsubscope = stringSubsubscope;
	}

	public TTargetScope createTTargScope(String targetId){
		// Each call replaces the stored target; getMappingTarget returns the latest one, or null
		// before any call.
		mappingTarget = new TTargetScope();
		mappingTarget.setMainscope(mainscope);
		mappingTarget.setSubscope(subscope);
		mappingTarget.setSubsubscope(subsubscope);
		mappingTarget.setId(targetId);
		return mappingTarget;
	}

	public TTargetScope getMappingTarget() {
		return mappingTarget;
	}

	/**
	 * Get an endpoint for the mocked mainscope, to be used to contact it. For now, it is its systemID.
	 */
	public String getEndpoint() {
		return endpoint;
	}
	/**
	 * Overrides the system-id default until the next mockSystemId or setSystemId call resets it.
	 */
	public void setEndpoint(String endpoint){
		this.endpoint = endpoint;
	}
}
