package com.raltalix.digivents.synchro;

import java.util.LinkedHashMap;

/**
 * Mappa che conserva l'ordine di inserimento delle chiavi (l'ordine dei campi di un oggetto).
 */
public class PositionPreserveMap<K, V> extends LinkedHashMap<K, V> {
}
