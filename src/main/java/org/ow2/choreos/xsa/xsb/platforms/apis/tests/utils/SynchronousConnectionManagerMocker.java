/*
 * Builds partial mocks of a synchronous connection manager, its connection and a connection
 * thread, and chains them. The manager's createNewSynchronousConnection for the given definition
 * returns the mocked connection, and the connection's newThread for the given handle returns the
 * mocked thread. The classes to mock sit in fields that the constructor sets to the base types.
 * Setters can swap in subclasses, but only before mockSynchronousConnectionManager is called.
 * Every mock reports platform id 0, and the getters return null until the matching mock is built.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils;

import org.mockito.Mockito;
import org.mockito.internal.util.reflection.Whitebox;
import org.ow2.choreos.xsa.xsb.platforms.apis.aspects.Logging;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.ConnectionThread;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.SynchronousConnection;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.SynchronousConnectionManager;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition;
import org.ow2.choreos.xsa.xsb.utils.mocks.HyperPowerMockito;
import org.ow2.choreos.xsa.xsb.utils.mocks.PartialMockAbstractClassAnswer;
import org.powermock.api.mockito.PowerMockito;

public class SynchronousConnectionManagerMocker {

    /**
     * Must name SynchronousConnectionManager or a subtype, because the mock is cast to it; any
     * other class fails with a ClassCastException at mocking time.
     */
    protected Class synchronousConnectionManagerClazz;
    protected SynchronousConnectionManager synchronousConnectionManager;

    protected Class synchronousConnectionClazz;
    protected SynchronousConnection connection;

    protected Class connectionThreadClazz;
    protected ConnectionThread connectionThread;

    public SynchronousConnectionManagerMocker() {
        synchronousConnectionManagerClazz = SynchronousConnectionManager.class;
        synchronousConnectionClazz = SynchronousConnection.class;
        connectionThreadClazz = ConnectionThread.class;
    }

    public Class getSynchronousConnectionManagerClazz() {
        return synchronousConnectionManagerClazz;
    }

    /**
     * Takes effect only for later calls to mockSynchronousConnectionManager; a mock that already
     * exists keeps its class.
     */
    public void setSynchronousConnectionManagerClazz(Class synchronousConnectionManagerClazz) {
        this.synchronousConnectionManagerClazz = synchronousConnectionManagerClazz;
    }

    /**
     * @return the synchronousConnectionManager
     */
    public SynchronousConnectionManager getSynchronousConnectionManager() {
        return synchronousConnectionManager;
    }

    public void setSynchronousConnectionManager(SynchronousConnectionManager manager) {
        synchronousConnectionManager = manager;
    }

    public Class getSynchronousConnectionClazz() {
        return synchronousConnectionClazz;
    }

    public void setSynchronousConnectionClazz(Class synchronousConnectionClazz) {
        this.synchronousConnectionClazz = synchronousConnectionClazz;
    }

    public Class getConnectionThreadClazz() {
        return connectionThreadClazz;
    }

    public void setConnectionThreadClazz(Class connectionThreadClazz) {
        this.connectionThreadClazz = connectionThreadClazz;
    }

    /**
     * @return the connectionThread
     */
    public ConnectionThread getConnectionThread() {
        return connectionThread;
    }

    /**
     * Does the mocking of the Manager and its dependencies.
     * 
     * @throws Exception
     */
    public void mockSynchronousConnectionManager(CachedDefinition definition, String handleThread,
            String handleResources) throws Exception {
        // first, create all the mock objects
        PartialMockAbstractClassAnswer answer = new PartialMockAbstractClassAnswer();

        // The same answer instance is shared with the connection mock below, while the thread mock
        // gets its own.
        this.synchronousConnectionManager = (SynchronousConnectionManager) HyperPowerMockito.mock(
                this.synchronousConnectionManagerClazz, answer);
        Mockito.when(this.synchronousConnectionManager.getIdPlatform()).thenReturn(0);

        // With a null definition only the manager is replaced, and connection and connectionThread
        // keep the values from any earlier call, so call resetMock first when that matters.
        if (null != definition) {
            this.connection = (SynchronousConnection) HyperPowerMockito.mock(this.synchronousConnectionClazz, answer);
            // Stubbed by method name, so the method need not be public; the stub answers only for
            // an argument matching this definition.
            PowerMockito.when(this.synchronousConnectionManager, "createNewSynchronousConnection", definition)
                    .thenReturn(connection);
            Mockito.when(this.connection.getIdPlatform()).thenReturn(0);

            // A null handle leaves the thread unmocked, and newThread keeps the mock's default
            // answer.
            if (null != handleThread) {
                this.connectionThread = (ConnectionThread) HyperPowerMockito.mock(this.connectionThreadClazz,
                        new PartialMockAbstractClassAnswer());
                // Sets the field named "handle" directly on the mock, since the mock holds the
                // value without any constructor having run.
                Whitebox.setInternalState(this.connectionThread, "handle", handleThread);

                // aspectify
                // Runs the Logging aspect's before advice by hand for this handle and connection,
                // only when its guard test accepts them.
                if (Logging.ajc$if$1b61(handleThread, this.connection)) {
                    Logging.aspectOf().ajc$before$org_ow2_choreos_xsa_xsb_platforms_apis_aspects_Logging$14$1479f9b0(
                            handleThread, this.connection);
                }

                // Matches only this handle, so newThread with another handle gets the mock's
                // default answer.
                Mockito.when(this.connection.newThread(handleThread)).thenReturn(this.connectionThread);
                Mockito.when(this.connectionThread.getIdPlatform()).thenReturn(0);
            }
        }
    }

    public SynchronousConnection getConnection() {
        return connection;
    }

    /**
     * Clears only the three mocks; the chosen classes stay for the next mocking call.
     */
    public void resetMock() {
        this.synchronousConnectionManager = null;
        this.connection = null;
        this.connectionThread = null;
    }
}
