/*
 * Typed wrapper for the Parse class "Play": name, author, video and gif files, a descid string, a
 * publicar flag, numeric counters and a catid, each read or written through its own column key.
 * Setters only change the local object, so a save is needed before any change reaches the server.
 */
package com.obdenor.basketcoach.parse;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

@ParseClassName("Play")
public class Play extends ParseObject {

	public Play() {
		super();
	}
	//Name Column
	public String getName() {
		return getString("name");
	}

	public void setName(String name) {
		put("name", name);
	}
	//Author column
	public ParseUser getAuthor() {
		return getParseUser("author");
	}

	public void setAuthor(ParseUser author) {
		put("author", author);
	}
	//Video column
	public ParseFile getVideoFile() {
		return getParseFile("video");
	}
	
	//Gif column
	public ParseFile getGifFile() {
		return getParseFile("gif");
	}
	public void setGifFile(ParseFile parseFile) {
		put("gif", parseFile);		
	}

	//Descid column
	public String getDescid() {
		return getString("descid");
	}
	public void setDescid(String descid) {
		put("descid", descid);
	}
	
	//Publicar column
	public boolean getPublicar() {
		// getBoolean yields false when the column is unset, so a Play whose publicar was never set
		// reads as not published.
		return getBoolean("publicar");
	}
	public void setPublicar(boolean state) {
		put("publicar", state);
	}
	
	//Vista column
	public int getVista() {
		return getInt("vista");
	}
	public void setVista(int vista) {
		put("vista", vista);
	}
	
	//Estrelles column
	public double getEstrelles() {
		// Both estrelles and valoracions are stored as doubles, while vista and comentaris are
		// integers.
		return getDouble("estrelles");
	}
	public void setEstrelles(double puntuacion) {
		put("estrelles", puntuacion);
	}
	
	//Valoracions column
	public double getValoracions() {
		return getDouble("valoracions");
	}
	public void setValoracions(double valoracionMedia) {
		put("valoracions", valoracionMedia);
	}
	
	//Comentaris column
	public int getComentaris() {
		return getInt("comentaris");
	}
	public void setComentaris(int comentarios) {
		put("comentaris", comentarios);
	}
	
	//Catid column
	public int getCatid() {
		return getInt("catid");
	}
	public void setCatid(int catid) {
		put("catid", catid);
	}

}
