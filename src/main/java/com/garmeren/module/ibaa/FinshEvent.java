/*
 * Declares an empty public class with no fields or methods.
 */
package com.garmeren.module.ibaa;

public class FinshEvent {
}
