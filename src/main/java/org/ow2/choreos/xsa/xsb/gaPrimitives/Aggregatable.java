package org.ow2.choreos.xsa.xsb.gaPrimitives;

/**
 * A value that can absorb another of its kind, used when several synchronized answers are joined.
 */
public interface Aggregatable {

	void aggregate(Aggregatable other);
}
