package com.raltalix.digivents.synchro;

import java.util.LinkedHashMap;

/**
 * Map that keeps the insertion order of the keys (the order of an object's fields).
 */
public class PositionPreserveMap<K, V> extends LinkedHashMap<K, V> {
}
