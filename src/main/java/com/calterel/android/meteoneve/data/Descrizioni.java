package com.calterel.android.meteoneve.data;

import java.io.Serializable;

/** Description of a weather symbol code or of a forecast flag, as the server sends it. */
public class Descrizioni implements Serializable {

	private static final long serialVersionUID = 1L;
	private final String id;
	private final String descrizione;

	public Descrizioni(String id, String descrizione) {
		this.id = id;
		this.descrizione = descrizione;
	}

	public String getId() {
		return id;
	}

	public String getDescrizione() {
		return descrizione;
	}
}
