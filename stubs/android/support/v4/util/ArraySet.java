// Stand-in for the support library's ArraySet: a set (the framework's ArraySet is final, so this
// one is a HashSet).
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
