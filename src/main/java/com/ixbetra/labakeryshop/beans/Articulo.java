/*
 * Holds one blog post: its id, title, date, raw content entries and an image counter. The adapter
 * renders each string in contenido as text or as an image. Every constructor starts the counter at
 * 0. The no-argument and id constructors give empty text fields and empty lists; the no-argument
 * one leaves id null.
 */
package com.ixbetra.labakeryshop.beans;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class Articulo {
	private String id;
	private String titulo;
	private List<String> contenido;
	private List<View> vistasContenido;
	private String fecha;
	/**
	 * Starts at 0 and changes only through incrementImagen.
	 */
	private int imagenes = 0;
	
	public Articulo () {
		imagenes = 0;
		titulo = "";
		contenido = new ArrayList<String>();
		vistasContenido = new ArrayList<View>();
		fecha = "";
	}
	
	public Articulo (String id) {
		this.id = id;
		titulo = "";
		contenido = new ArrayList<String>();
		vistasContenido = new ArrayList<View>();
		fecha = "";
		imagenes = 0;
	}
	
	/**
	 * Keeps the passed lists themselves, so later changes made through them show up in this post.
	 */
	public Articulo (String id, String titulo, List<String> contenido, List<View> vistasContenido, String fecha) {
		this.id = id;
		this.titulo = titulo;
		this.contenido = contenido;
		this.fecha = fecha;
		this.vistasContenido = vistasContenido;
		this.imagenes = 0;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitulo() {
		return titulo;
	}

	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}

	public List<String> getContenido() {
		return contenido;
	}

	public void setContenido(List<String> contenido) {
		this.contenido = contenido;
	}

	public String getFecha() {
		return fecha;
	}

	public void setFecha(String fecha) {
		this.fecha = fecha;
	}

	public List<View> getVistasContenido() {
		return vistasContenido;
	}

	public void setVistasContenido(List<View> vistasContenido) {
		this.vistasContenido = vistasContenido;
	}

	public int getNumImagenes() {
		return imagenes;
	}
	
	public void incrementImagen() {
		imagenes++;
	}
	
}
