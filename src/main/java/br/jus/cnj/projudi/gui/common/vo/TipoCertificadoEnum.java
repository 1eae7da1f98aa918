/*
 * Lists the two certificate types that select how a Chaveiro is built.
 */
package br.jus.cnj.projudi.gui.common.vo;

public enum TipoCertificadoEnum{
	CERTIFICADO_A1,
	CERTIFICADO_A3
}
