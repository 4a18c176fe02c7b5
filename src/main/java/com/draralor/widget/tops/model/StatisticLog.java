/*
 * Records user actions as statistic entries in one process-wide static list and turns each entry
 * into a parameter table. Callers add entries through addLog, read the accumulated list with
 * getStatisticsList and empty it with resetStatistics; the list is a plain LinkedList with no
 * locking.
 */
package com.draralor.widget.tops.model;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

public class StatisticLog {
	
	/**
	 * Action names passed as the action argument; toParams sends them under nombreAccion.
	 */
	public final static String STATISTICS_ACTION_TELCELTOPSAPP = "onCreate";
	
	public final static String STATISTICS_ACTION_MUSICK = "onMusic";
	public final static String STATISTICS_ACTION_CLICK_ACEPTAR_MUSICK = "onClickMusicOk";
	public final static String STATISTICS_ACTION_CLICK_CANCELAR_MUSICK = "onClickMusikCancel";
	
	public final static String STATISTICS_ACTION_GAMES = "onGames";
	public final static String STATISTICS_ACTION_CLICK_GAMES = "onClickGames";
	
	public final static String STATISTICS_ACTION_ONAPPS = "onApps";
	public final static String STATISTICS_ACTION_CLICK_APPS = "onClickApps";
	
	private String action;
	
	private String id;
	private String category;
	private String costoDescarga;
	private String costoTransporte;
	private String widget_configuration;
	
	/**
	 * The last argument, tipo, is stored as the widget configuration and read back through
	 * getTipo.
	 */
	public StatisticLog(String action, String id, String category, String costoDescarga, String costoTransporte, String tipo) {
		super();
		this.action = action;
		this.id = id;
		this.category = category;
		this.costoDescarga = costoDescarga;
		this.costoTransporte = costoTransporte;
		this.widget_configuration = tipo;
	}

	private static List<StatisticLog> statisticsList = new LinkedList<StatisticLog>();
	
	public static void addLog(String action, String id, String category, String costoDescarga, String costoTransporte, String tipo){
		StatisticLog log = new StatisticLog(action, id, category, costoDescarga, costoTransporte, tipo);
		statisticsList.add(log);
	}

	/**
	 * Returns the shared list itself, so the caller's changes and a later resetStatistics show
	 * through it.
	 */
	public static List<StatisticLog> getStatisticsList() {
		return statisticsList;
	}
	
	public static void resetStatistics(){
		statisticsList.clear();
	}

	public String getAction() {
		return action;
	}

	public String getId() {
		return id;
	}

	public String getCategory() {
		return category;
	}

	public String getCostoDescarga() {
		return costoDescarga;
	}

	public String getCostoTransporte() {
		return costoTransporte;
	}

	public String getTipo() {
		return widget_configuration;
	}
	
	/**
	 * Always puts action and widget configuration, and puts category and the two costs only when
	 * they are set. Hashtable rejects null values, so the checks keep missing optional fields out,
	 * while a null action or tipo makes put throw a NullPointerException.
	 */
	public Hashtable<String, Object> toParams(){
		Hashtable<String, Object> hash = new Hashtable<String, Object>(2);
		
		hash.put("nombreAccion", getAction());

		if(this.category != null)
			hash.put("category", getCategory());
		if(this.costoDescarga != null)
			hash.put("costoDescarga", getCostoDescarga());
		if(this.costoTransporte != null)
			hash.put("costoTransporte", getCostoTransporte());
		
		hash.put("widget_configuration", getTipo());
		
		return hash;
	}
 	
}
