/*
 * Assembles a mocked service unit for tests: a mocked ChoreosSystem that answers endpoint,
 * coupling, mapping and definition queries, and a real ChoreosServiceUnit built on it whose
 * consumed remotes are appended to. The ScopeMapping field starts with empty targets, callbacks
 * and entries, and addCallback fills it and then points getMapping back at it. addRemotes instead
 * stubs getMapping with a mapping read from a file. Call setDefinition before addRemotes or the
 * scope methods, because they read definitionMocker, which is null until then.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.ChoreosSystem;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.SystemFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb.ChoreosRemoteSystem;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb.ChoreosServiceUnit;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TPolicy;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TCoupling;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TMainscope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gadl.utils.CachedGADLDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.scopeMapping.ScopeMapping;
import org.ow2.choreos.xsa.xsb.specifications.parsers.scopeMapping.TCallback;
import org.ow2.choreos.xsa.xsb.specifications.parsers.scopeMapping.TCallbacks;
import org.ow2.choreos.xsa.xsb.specifications.parsers.scopeMapping.TEntries;
import org.ow2.choreos.xsa.xsb.specifications.parsers.scopeMapping.TEntry;
import org.ow2.choreos.xsa.xsb.specifications.parsers.scopeMapping.TKey;
import org.ow2.choreos.xsa.xsb.specifications.parsers.scopeMapping.TTargetScope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.scopeMapping.TTargetScopes;
import org.ow2.choreos.xsa.xsb.specifications.parsers.scopeMapping.utils.ScopeMappingFactory;
import org.xml.sax.SAXException;

/**
 * This class can be used to mock a service unit.
 * 
 * The starting point is a Definition, and then scopes, callbacks and remotes
 * can be added progressively.
 * 
 * The Generic type parameter defines the expected type of Definition.
 * 
 */
public class UnitMocker<D extends CachedDefinition, E> {
    /**
     * Null until setDefinition runs.
     */
    protected DefinitionMocker<D> definitionMocker;
    @Mock
    @SuppressWarnings("rawtypes")
    protected SystemFactory systemFactory;
    @Mock
    protected ChoreosSystem<D, String> system;
    protected ChoreosServiceUnit<D, String> unit;
    protected ScopeMapping mapping = new ScopeMapping();

    public UnitMocker(String scopeId, TCoupling coupling) {
        // Must come before building the unit, because the @Mock fields system and systemFactory
        // are null until this call fills them.
        MockitoAnnotations.initMocks(this);
        // Remotes added later by addRemotes and addCallback are appended to the list that
        // getComsumed returns.
        this.unit = new ChoreosServiceUnit<>(scopeId, system, new ArrayList<>(), 0);

        Mockito.when(system.getEndpoint()).thenReturn(scopeId);

        Mockito.when(system.getCoupling()).thenReturn(coupling);

        TTargetScopes targets = new TTargetScopes();
        mapping.setTargets(targets);

        TCallbacks callbacks = new TCallbacks();
        mapping.setCallbacks(callbacks);

        TEntries entries = new TEntries();
        mapping.setEntries(entries);

        Mockito.when(system.getMapping()).thenReturn(mapping);
    }

    public void setDefinition(DefinitionMocker<D> definitionMocker) {
        this.definitionMocker = definitionMocker;

        final D definition = this.definitionMocker.getDefinition();
        Mockito.when(system.getDefinition()).thenReturn(definition);

        final TMainscope mainscope = definitionMocker.getMainscope();
        // Stubbed only for a non-null mainscope; otherwise getGaMainscope keeps its earlier stub
        // or the mock's default.
        if (mainscope != null) {
            Mockito.when(system.getGaMainscope()).thenReturn(mainscope);
        }

    }

    /**
     * Works in two modes: with gadls it reads each GADL file, and without them it makes one
     * deep-stubbed definition per target in the mapping file.
     */
    public void addRemotes(ClassLoader classLoader, String mappingFilename, String[] gadls, String[] endpoints)
            throws URISyntaxException, JAXBException {

        Mockito.when(system.getGaMainscope()).thenReturn(this.definitionMocker.getMainscope());

        // getResource returns null for a missing resource, so a wrong filename fails here with a
        // NullPointerException.
        File mappingFile = new File(classLoader.getResource(mappingFilename).toURI());
        ScopeMapping mapping = ScopeMappingFactory.buildMapping(mappingFile);
        // Stubs getMapping with the file's mapping, not with the mapping field; a later
        // addCallback switches it back to the field.
        Mockito.when(system.getMapping()).thenReturn(mapping);

        List<ChoreosRemoteSystem<String>> remotes = unit.getComsumed();

        // gadls and endpoints pair by index, so endpoints must be at least as long; for example,
        // two gadls read endpoints[0] and endpoints[1].
        if (gadls != null) {
            for (int i = 0; i < gadls.length; i++) {
                String gadl = gadls[i];

                File gadlFile = new File(classLoader.getResource(gadl).toURI());
                CachedGADLDefinition gdef = new CachedGADLDefinition(gadlFile);

                ChoreosRemoteSystem<String> remote = new ChoreosRemoteSystem<>(gdef, endpoints[i]);
                remotes.add(remote);
            }
        } else {
            // Each mapped target gets a remote with a mocked definition
            List<TTargetScope> targets = mapping.getTargets().getTarget();
            // Walks the file's targets, not the field's, and again takes endpoints[i] for target
            // i.
            for (int i = 0; i < targets.size(); i++) {
                // Deep stubs let the chained call definition.getDefinition().getMainscope() be
                // stubbed in one step.
                final CachedGADLDefinition definition = Mockito.mock(CachedGADLDefinition.class,
                        Mockito.RETURNS_DEEP_STUBS);
                TMainscope mainscope = targets.get(i).getMainscope();
                Mockito.when(definition.getDefinition().getMainscope()).thenReturn(mainscope);
                ChoreosRemoteSystem<String> remote = new ChoreosRemoteSystem<>(definition, endpoints[i]);
                remotes.add(remote);
            }
        }
    }

    public void resetMock() {

    }

    public ChoreosServiceUnit<D, String> getUnit() {
        return this.unit;
    }

    public DefinitionMocker<D> getDefinitionMocker() {
        return this.definitionMocker;
    }

    public void setInScope(String inScope) {

    }

    public void setDataTransformation(ClassLoader classLoader, String xslt) throws TransformerConfigurationException,
            TransformerFactoryConfigurationError, URISyntaxException {
        // A missing stylesheet resource fails with a NullPointerException, as in addRemotes.
        File transFile = new File(classLoader.getResource(xslt).toURI());
        Mockito.when(system.getXslDataAdaptation()).thenReturn(transFile);
    }

    public Object addSynchronousScope(InvocationMocker mocker) throws SAXException, IOException {
        // Synchronous and asynchronous scopes pass opposite flag patterns to addScope, and only
        // the asynchronous path also registers a callback.
        return definitionMocker.addScope(mocker, true, false, true, false);
    }

    public Object addAsynchronousScope(InvocationMocker mocker, TPolicy policy, String handle) throws SAXException,
            IOException {

        // The scope is added before the callback so that the returned scope mocker reflects the
        // definition state before any mapping change.
        Object scopeMocker = definitionMocker.addScope(mocker, false, true, false, true);
        addCallback(mocker, policy, handle);
        return scopeMocker;
    }

    /**
     * Builds a mapping entry keyed by the invocation target's subscope and subsubscope. Each
     * callback target adds a mapping target and a consumed remote, while return-to targets add
     * only a mapping target. The entry links to the callback definition, which is also listed
     * among the mapping's callbacks.
     */
    public void addCallback(InvocationMocker mocker, TPolicy policy, String handle) throws SAXException, IOException {
        TEntry entry = new TEntry();
        TKey key = new TKey();
        key.setSubscope(mocker.getTarget().getSubscope());
        key.setSubsubscope(mocker.getTarget().getSubsubscope());
        entry.setKey(key);
        entry.setHandle(handle);
        entry.setPolicy(policy);

        for (ScopeMocker currentScope : mocker.getCallbackTargets()) {
            TTargetScope target = currentScope.getMappingTarget();
            this.mapping.getTargets().getTarget().add(target);

            // Each callback target gets its own GADL definition built from the invocation and that
            // scope, and its endpoint becomes the remote's endpoint.
            GADLDefinitionMocker gadlMocker = new GADLDefinitionMocker(mocker, currentScope);
            CachedGADLDefinition remoteDefinition = gadlMocker.getDefinition();
            ChoreosRemoteSystem<String> remote = new ChoreosRemoteSystem<>(remoteDefinition, currentScope.getEndpoint());
            this.unit.getComsumed().add(remote);
        }
        for (ScopeMocker currentScope : mocker.getReturnToTargets()) {
            this.mapping.getTargets().getTarget().add(currentScope.getMappingTarget());
        }

        TCallback callback = mocker.getCallbackDef();
        this.mapping.getCallbacks().getCallback().add(callback);

        entry.setNotifyCallback(callback);
        mocker.setCallbackDef(callback);

        this.mapping.getEntries().getEntry().add(entry);
        // Re-stubbed with the field so that getMapping returns the accumulated mapping, even after
        // addRemotes pointed it at a mapping read from a file.
        Mockito.when(system.getMapping()).thenReturn(this.mapping);

    }

    public ChoreosSystem<D, String> getSystem() {
        return system;
    }

    /**
     * Wraps content unescaped, for example "x" becomes "<aMainscopeId>x</aMainscopeId>"; the two
     * helpers below follow the same pattern with their own element names.
     */
    public static String generateDomMainscope(String content) {
        StringBuilder builder = new StringBuilder();
        builder.append("<aMainscopeId>").append(content).append("</aMainscopeId>");
        return builder.toString();
    }

    public static String generateDomSubscope(String content) {
        StringBuilder builder = new StringBuilder();
        builder.append("<aSubscopeId>").append(content).append("</aSubscopeId>");
        return builder.toString();
    }

    public static String generateDomSubsubscope(String content) {
        StringBuilder builder = new StringBuilder();
        builder.append("<aSubsubscopeId>").append(content).append("</aSubsubscopeId>");
        return builder.toString();
    }

}
