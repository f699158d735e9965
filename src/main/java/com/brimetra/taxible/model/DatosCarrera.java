/*
 * Mutable holder for one journey row, filled through setters and read through getters. Every text
 * field starts as an empty string, and pendiente and esResumen start false. A getter therefore
 * returns null only when null was set.
 */
package com.brimetra.taxible.model;

/**
 * One row of the journey history or of the reservations list.
 */
public class DatosCarrera {

	private String calle = "";
	private String localidad = "";
	private String fecha = "";
	private String dia = "";
	private String distancia = "";
	private String tiempo = "";
	private String taxista = "";
	private String telefono = "";
	private String identificador = "";
	private boolean pendiente = false;
	private boolean esResumen = false;

	public String getCalle() { return calle; }
	public void setCalle(String calle) { this.calle = calle; }

	public String getLocalidad() { return localidad; }
	public void setLocalidad(String localidad) { this.localidad = localidad; }

	public String getFecha() { return fecha; }
	public void setFecha(String fecha) { this.fecha = fecha; }

	public String getDia() { return dia; }
	public void setDia(String dia) { this.dia = dia; }

	public String getDistancia() { return distancia; }
	public void setDistancia(String distancia) { this.distancia = distancia; }

	public String getTiempo() { return tiempo; }
	public void setTiempo(String tiempo) { this.tiempo = tiempo; }

	public String getTaxista() { return taxista; }
	public void setTaxista(String taxista) { this.taxista = taxista; }

	public String getTelefono() { return telefono; }
	public void setTelefono(String telefono) { this.telefono = telefono; }

	public String getIdentificador() { return identificador; }
	public void setIdentificador(String identificador) { this.identificador = identificador; }

	public boolean getPendiente() { return pendiente; }
	public void setPendiente(boolean pendiente) { this.pendiente = pendiente; }

	public void setEsResumen(boolean esResumen) { this.esResumen = esResumen; }

	@Override
	public String toString() {
		// Joins the fields with single spaces and puts the identifier in brackets; empty fields
		// keep their spaces, so a row with nothing set prints four spaces followed by "()".
		return dia + " " + fecha + " " + calle + " " + localidad + " (" + identificador + ")";
	}
}
