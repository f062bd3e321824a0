/*
 * Declares an empty public class with no fields or methods.
 */
package com.melvenia.charilaolaliotis.iAlert.dummy;

public class QuickBitVector {
}
