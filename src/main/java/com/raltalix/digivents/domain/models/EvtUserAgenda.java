package com.raltalix.digivents.domain.models;

/**
 * A session saved by the user in the personal agenda, as sent to and returned by the server.
 */
public class EvtUserAgenda {

    private long IdAgenda;
    private long IdEvtUser;
    private long IdTipoMyAgenda;
    private String Note;

    public void setIdAgenda(long idAgenda) {
        IdAgenda = idAgenda;
    }

    public void setIdEvtUser(long idEvtUser) {
        IdEvtUser = idEvtUser;
    }

    public void setIdTipoMyAgenda(long idTipoMyAgenda) {
        IdTipoMyAgenda = idTipoMyAgenda;
    }

    public void setNote(String note) {
        Note = note;
    }
}
