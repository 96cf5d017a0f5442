/*
 * Builds Hamcrest matchers for tests over middleware primitives, callbacks, exchanges and futures,
 * most of them marked as HamSandwich factories. Each AdaptingMatcher pulls one value out of the
 * tested object in its get method and hands it to the wrapped matcher, often reading a private
 * field by name through PowerMock's Whitebox. The replayMatcher variants instead replay a recorded
 * getter call on the tested object. Expected values are read when the factory is called, not when
 * the match runs, and the input* and future helpers join several checks with allOf so an item must
 * pass every one.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils;

import static org.hamcrest.beans.HasPropertyWithValue.hasProperty;
import static org.hamcrest.core.IsEqual.equalTo;
import static org.hamcrest.core.IsInstanceOf.instanceOf;
import static org.hamcrest.core.IsSame.sameInstance;
import static org.hamsandwich.core.ReplayMatcher.on;
import static org.hamsandwich.core.ReplayMatcher.replayMatcher;
import static org.ow2.choreos.xsa.xsb.utils.xml.IsXMLElementEquivalent.xmlElementEquivalent;

import java.util.ArrayList;

import org.hamcrest.Matcher;
import org.hamcrest.collection.IsIterableContainingInOrder;
import org.hamcrest.core.AllOf;
import org.hamsandwich.core.AdaptingMatcher;
import org.hamsandwich.core.CannotAdaptException;
import org.hamsandwich.core.HamSandwichFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.Callback;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.GAFuture;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.Exchange;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.AsyncPrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.HandlePrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.MiddlewarePrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.SyncPrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.AggregateSynchronizer;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.JoinSynchronizer;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.Synchronizer;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.ValuedSynchronizer;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TArgument;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSystemID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TMainscope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.GaMessage;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGAPrimitive;
import org.powermock.reflect.Whitebox;
import org.w3c.dom.Element;

public class PrimitiveMatchers {

	@HamSandwichFactory
	public static Matcher<Callback> callbackGaMainscope(final TMainscope mainscope) {
		// The expected element is taken from mainscope once, here, and then compared by XML
		// equivalence with the callback's private "gaSource" field. Renaming that field makes get
		// fail at match time.
		return new AdaptingMatcher<Callback, Element>(xmlElementEquivalent(mainscope.getAny())) {

			@Override
			public Element get(Callback in) throws CannotAdaptException {
				TMainscope mainscope = Whitebox.getInternalState(in, "gaSource");
				return mainscope.getAny();
			}
		};
	}

	@HamSandwichFactory
	public static Matcher<Callback> callbackSystemId(final TSystemID systemId) {
		// Ids are compared with equals after reading the callback's private "source" field, so a
		// different TSystemID instance with the same id string matches.
		return new AdaptingMatcher<Callback, String>(equalTo(systemId.getId())) {

			@Override
			public String get(Callback in) throws CannotAdaptException {
				TSystemID systemId = Whitebox.getInternalState(in, "source");
				return systemId.getId();
			}

		};
	}

	@HamSandwichFactory
	public static Matcher<MiddlewarePrimitive> autoEnd(final boolean autoEnd) {
		return new AdaptingMatcher<MiddlewarePrimitive, Boolean>(equalTo(autoEnd)) {
			@Override
			public Boolean get(MiddlewarePrimitive in) throws CannotAdaptException {
				// Reads the private "autoEnd" field directly through Whitebox.
				return Whitebox.getInternalState(in, "autoEnd");
			}
		};
	}
	
	@HamSandwichFactory
	public static Matcher<MiddlewarePrimitive> incomingCallback(Matcher<Callback>... callback){
		// Records a call to getCallback on an AsyncPrimitive proxy and replays it on each tested
		// primitive, feeding the returned callback to the given matchers.
		return replayMatcher(on(AsyncPrimitive.class).getCallback(), callback);
	}
	
	@HamSandwichFactory
	public static Matcher<MiddlewarePrimitive> incomingCallback(Callback callback){
		// Matches by identity: an equal but distinct callback fails.
		return replayMatcher(on(AsyncPrimitive.class).getCallback(), sameInstance(callback));
	}
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	@HamSandwichFactory
	public static Matcher<Callback> callbackMessages(Matcher<GaMessage>... matchers){
		// contains needs exactly as many messages as matchers, each matching in order; with two
		// matchers and three stored messages the match fails.
		return new AdaptingMatcher<Callback, Iterable<GaMessage>>(IsIterableContainingInOrder.contains(matchers)) {
			@Override
			public Iterable<GaMessage> get(Callback in) throws CannotAdaptException {
				// The private "messages" field must hold an ArrayList, otherwise this cast throws
				// ClassCastException during the match.
				ArrayList<GaMessage> messages = (ArrayList<GaMessage>) Whitebox.getInternalState(in, "messages");
				return messages;
			}
		};
	}
	
	@HamSandwichFactory
	public static Matcher<MiddlewarePrimitive> exchangeId(Matcher<String>... matchers) {
		return replayMatcher(on(MiddlewarePrimitive.class).getExchangeId(), matchers);
	}
	
	@HamSandwichFactory
	public static Matcher<MiddlewarePrimitive> exchangeId(final String value) {
		return new AdaptingMatcher<MiddlewarePrimitive, String>(equalTo(value)) {

			@Override
			public String get(MiddlewarePrimitive in) throws CannotAdaptException {
				return in.getExchangeId();
			}
		};
	}
	
	@HamSandwichFactory
	public static Matcher<MiddlewarePrimitive> definition(Matcher<CachedDefinition>... matchers) {
		return replayMatcher(on(SyncPrimitive.class).getDefinition(), matchers);
	}
	
	@HamSandwichFactory
	public static Matcher<MiddlewarePrimitive> handlePrimitive(final String value) {
		return new AdaptingMatcher<MiddlewarePrimitive,String>(equalTo(value)) {
			@Override
			public String get(MiddlewarePrimitive in) throws CannotAdaptException {
				// AsyncPrimitive is tested first; any other type adapts to null, so
				// handlePrimitive(null) matches such primitives and any non-null value rejects
				// them.
				if (in instanceof AsyncPrimitive){
					return ((AsyncPrimitive)in).getHandle();
				}else if (in instanceof HandlePrimitive){
					return ((HandlePrimitive)in).getHandle();
				}else{
					return null;
				}
				
			}
		};
	}
	
	@HamSandwichFactory
	public static Matcher<MiddlewarePrimitive> handlePrimitive(Matcher<String>... matchers){
		return new AdaptingMatcher<MiddlewarePrimitive, String>(matchers) {
			@Override
			public String get(MiddlewarePrimitive in) throws CannotAdaptException {
				// Uses the same handle lookup as the single-value overload, but applies every
				// given matcher to the extracted handle.
				if (in instanceof AsyncPrimitive){
					return ((AsyncPrimitive)in).getHandle();
				}else if (in instanceof HandlePrimitive){
					return ((HandlePrimitive)in).getHandle();
				}else{
					return null;
				}
			}
		};
	}
	
	@HamSandwichFactory
	public static Matcher<MiddlewarePrimitive> primitiveClazz(final Class primitiveClazz) {
		return new AdaptingMatcher<MiddlewarePrimitive,Class>(equalTo(primitiveClazz)) {
			@Override
			public Class get(MiddlewarePrimitive in) throws CannotAdaptException {
				Class clazz = in.getClass();
				// A Mockito mock of a primitive is a generated subclass whose class name carries
				// this marker, so going one level up gives the mocked class. A real instance is
				// compared with its own class unchanged.
				if (clazz.getName().contains("EnhancerByMockitoWithCGLIB") ){
					// we located a mock. return the real class
					return clazz.getSuperclass();
				}else{
					return clazz;
				}
			}
		};
	}
	
	public static Matcher<Exchange<String>> inputExchange(DataMocker data, int index) {
		// Requires both the element at index of the mocked data and the very same data-type
		// instance.
		return AllOf.allOf(inputDataExchange(data,index), inputTypeExchange(data));
	}
	
	public static Matcher<Exchange<String[]>> inputExchange(DataMocker data) {
		return AllOf.allOf(inputDataExchange(data), inputTypeExchange(data));
	}
	
	@HamSandwichFactory
	public static Matcher<Exchange<String>> inputDataExchange(final DataMocker data, final int index){
		// data.getData()[index] is read now, so an index outside the array throws when the matcher
		// is built rather than when it runs.
		return new AdaptingMatcher<Exchange<String>, String>(equalTo(data.getData()[index])) {
			@Override
			public String get(Exchange<String> in) throws CannotAdaptException {
				return in.getInput();
			}
		};
	}
	
	@HamSandwichFactory
	public static Matcher<Exchange<String[]>> inputDataExchange(final DataMocker data){
		// equalTo compares arrays element by element, so a fresh array with the same strings in
		// the same order matches.
		return new AdaptingMatcher<Exchange<String[]>, String[]>(equalTo(data.getData())) {
			@Override
			public String[] get(Exchange<String[]> in) throws CannotAdaptException {
				return in.getInput();
			}
		};
	}
	
	@HamSandwichFactory
	public static Matcher<Exchange> inputTypeExchange(final DataMocker data){
		// The input type must be the same object as the mocked data type; an equal copy fails.
		return new AdaptingMatcher<Exchange,TArgument>(sameInstance(data.getDataType())) {
			@Override
			public TArgument get(Exchange in) throws CannotAdaptException {
				return in.getInputType();
			}
		};
	}
	
	
	// Gafuture and synchronizers
	
	public static <T extends TGAPrimitive> Matcher<GAFuture<T>> future(ValuedSynchronizer<T> responseSync, Synchronizer endSync) {
		// hasProperty reads the responseSync and endInterpret bean properties through their
		// getters, and each must be the exact given synchronizer instance.
		return AllOf.allOf(
				hasProperty("responseSync", sameInstance(responseSync)),
				hasProperty("endInterpret", sameInstance(endSync))
		);
	}
	
	public static <T extends TGAPrimitive> Matcher<GAFuture<T>> future(Matcher<ValuedSynchronizer<T>> responseSyncMatcher, Matcher<Synchronizer> endSyncMatcher) {
		// Checks the same bean properties as the overload above, but with caller-supplied matchers
		// instead of identity.
		return AllOf.allOf(
				hasProperty("responseSync", responseSyncMatcher),
				hasProperty("endInterpret", endSyncMatcher)
		);
	}
	
	public static <T extends TGAPrimitive> Matcher<GAFuture<T>> future(ValuedSynchronizer<T>[] responseSync, Synchronizer[] endSync) {
		// Checks only the synchronizer kinds: the response side must be an AggregateSynchronizer
		// and the end side a JoinSynchronizer.
		return AllOf.allOf(
				hasProperty("responseSync", AllOf.allOf(instanceOf(AggregateSynchronizer.class))),
				hasProperty("endInterpret", AllOf.allOf(instanceOf(JoinSynchronizer.class)))
		);
	}
}
