package com.raltalix.digivents.domain.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A file or folder of the event's document repository (Tipo=Repository). Path is the parent
 * folder, PathFisico the entry's own path (children have Path equal to it), PathCompleto the file
 * path on the server. Entries holds the children, filled by the client.
 */
public class FsEntry {

    private String Path;
    private String PathFisico;
    private String PathCompleto;
    private String Descrizione;
    private List<FsEntry> Entries = new ArrayList<FsEntry>();

    public String getPath() {
        return Path != null ? Path : "";
    }

    public String getPathFisico() {
        return PathFisico;
    }

    public String getPathCompleto() {
        return PathCompleto;
    }

    public String getDescrizione() {
        return Descrizione;
    }

    public List<FsEntry> getEntries() {
        return Entries;
    }
}
