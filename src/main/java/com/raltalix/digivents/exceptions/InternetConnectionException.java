package com.raltalix.digivents.exceptions;

/**
 * Nessuna connessione a internet disponibile per l'operazione richiesta.
 */
public class InternetConnectionException extends Exception {

    public InternetConnectionException(String message) {
        super(message);
    }
}
