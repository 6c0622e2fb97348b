/*
 * Holds one appointment's data: start and end as Calendar values, text fields, identifiers and
 * counts, and a list of maps in oggetti. Only Id, IdEvento, Titolo and Agenda have setters; every
 * other field is only read through this class.
 */
package com.raltalix.digivents.domain.models;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class Appuntamento {
	
    private long Id;
	private Calendar DataOra;
	private Calendar DataOraFine;
	private String Testo;
	private String Titolo;
	private String Agenda;
	private long NumeroOggettiAssociati;
	private long IdTipoOggetto;
	private String IdOggettiAssociati;
	/**
	 * Starts as an empty list and the class itself never reassigns it, so getOggetti does not hand
	 * back null from this class's own code.
	 */
	private List<Map<String, Object>> oggetti = new ArrayList<Map<String,Object>>();
	private boolean MostraOra;

	private String Dettaglio;
    private boolean EventoPrincipale;
	private long IdEvento;
	private long IdTipoIncontro;
	
	
	public long getIdEvento() {
		return IdEvento;
	}

	public void setIdEvento(long idEvento) {
		IdEvento = idEvento;
	}

	public String getTesto() {
		return Testo;
	}

	public String getTitolo() {
		return Titolo;
	}

	public void setTitolo(String titolo) {
		Titolo = titolo;
	}

	public String getAgenda() {
		return Agenda;
	}

	public void setAgenda(String agenda) {
		Agenda = agenda;
	}

	public long getNumeroOggettiAssociati() {
		return NumeroOggettiAssociati;
	}
	
	public String getIdOggettiAssociati() {
		return IdOggettiAssociati;
	}

	public long getIdTipoOggetto() {
		return IdTipoOggetto;
	}

	public long getId() {
		return Id;
	}

	public void setId(long id) {
		Id = id;
	}

	/**
	 * Returns the live list, not a copy, so maps that callers add or remove show up in this
	 * object.
	 */
	public List<Map<String, Object>> getOggetti() {
		return oggetti;
	}

	public boolean isMostraOra() {
		return MostraOra;
	}

	public String getDettaglio() {
		return Dettaglio;
	}

	public Calendar getDataOra() {
		return DataOra;
	}

	public Calendar getDataOraFine() {
		return DataOraFine;
	}
}
