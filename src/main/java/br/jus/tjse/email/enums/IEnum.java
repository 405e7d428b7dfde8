package br.jus.tjse.email.enums;

import java.io.Serializable;

/**
 * The code type is Serializable so implementations can narrow it; AmbienteEnum returns String.
 */
public interface IEnum {
	
	/**
	 * Retorna o codigo do tipo
	 */
	public abstract Serializable getCodigo();
	
	/**
	 * Obtem a descrição do tipo
	 */
	public abstract String getDescricao();

}
