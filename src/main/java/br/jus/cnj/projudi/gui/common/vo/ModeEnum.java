/*
 * Lists the signing window modes, each with its window size, whether it shows the file panel, and
 * the name of the JavaScript callback it uses.
 */
package br.jus.cnj.projudi.gui.common.vo;

import java.awt.Dimension;

public enum ModeEnum{
	DEFAULT(410,410,true,"enviar_arquivos_assinados"),
	DOWNLOAD(410, 410 , true,"enviar_arquivos_assinados_mode_download"), 
	EDITOR_TEXTO(410 ,330,"enviar_arquivo_editor_texto"),
	EXTERNO(410 ,410,true,"enviar_arquivos_assinados");
	
	
	
	private Dimension dimension;
	private boolean filePanel;
	private String jsCallBack;

	/**
	 * The three-argument form turns the file panel off, so EDITOR_TEXTO is the only mode without
	 * it and the only one at 410 by 330.
	 */
	ModeEnum(int width,int height,String jsCallBack) {
		this(width, height, false,jsCallBack);
	}
	
	ModeEnum(int width,int height,boolean filePanel,String jsCallBack) {
		this.dimension = new Dimension(width,height);
		this.filePanel=filePanel;
		this.jsCallBack = jsCallBack;
	}
	
	public String getJsCallBack() {
		return jsCallBack;
	}

	public boolean hasFilePanel() {
		return filePanel;
	}
	
	public Dimension getDimension() {
		return dimension;
	}

	
	/**
	 * Matches the number against each constant's declaration position, so "2" gives EDITOR_TEXTO.
	 * A null, empty or out-of-range value gives null, and non-numeric text throws
	 * NumberFormatException.
	 */
	public static ModeEnum getByOrdinal(String ordinal) {
		
		if (ordinal == null || ordinal.equals("")) 
			return null;
		
		int ordinalInt =Integer.valueOf(ordinal);
		
		for (ModeEnum atual : values()) {
			if(atual.ordinal() == ordinalInt){
				return atual;
			}
		}
		return null;
		
	}
	
}
