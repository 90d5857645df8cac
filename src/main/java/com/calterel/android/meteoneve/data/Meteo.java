package com.calterel.android.meteoneve.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Weather data of one answer of the server; serializable, because activities pass it in intents.
 * Symbols ("simbolo") are drawable ids written as decimal strings.
 */
public class Meteo implements Serializable {

	private static final long serialVersionUID = 1L;

	HashMap<String, Object> localita = new HashMap<String, Object>();
	HashMap<String, Object> situazione = new HashMap<String, Object>();
	HashMap<String, Object> neve = new HashMap<String, Object>();
	HashMap<String, Object> adv = new HashMap<String, Object>();
	String descrizione;
	String lastUpdate;
	/** Indexed by day (today and the five after it), then by slot. */
	ArrayList<List<Map<String, String>>> forecast = new ArrayList<List<Map<String, String>>>();
	ArrayList<Descrizioni> descrizioniSimboli = new ArrayList<Descrizioni>();
	ArrayList<Map<String, String>> bollettini = new ArrayList<Map<String, String>>();
	ArrayList<Map<String, String>> reports = new ArrayList<Map<String, String>>();
	ArrayList<Map<String, String>> webcams = new ArrayList<Map<String, String>>();

	public Map<String, Object> getLocalita() {
		return localita;
	}

	public Map<String, Object> getSituazione() {
		return situazione;
	}

	public String getDescrizione() {
		return descrizione;
	}

	public String getLastUpdate() {
		return lastUpdate;
	}

	public Map<String, Object> getNeve() {
		return neve;
	}

	public ArrayList<List<Map<String, String>>> getForecast() {
		return forecast;
	}

	public List<Descrizioni> getDescrizioniSimboli() {
		return descrizioniSimboli;
	}

	public Map<String, Object> getAdv() {
		return adv;
	}

	public List<Map<String, String>> getBollettini() {
		return bollettini;
	}

	public List<Map<String, String>> getReports() {
		return reports;
	}

	public List<Map<String, String>> getWebcams() {
		return webcams;
	}
}
