/*
 * Declares an empty class whose instances hold no fields or state.
 */
package com.garmeren.module.gram;

public class GramEvent {

}
