package br.jus.tjse.email.enums;

/**
 * toString returns the description, so concatenation shows "Produção" rather than the constant
 * name.
 */
public enum AmbienteEnum implements IEnum{
	DESENVOLVIMENTO("D","Desenvolvimento"), 
	HOMOLOGACAO("H", "Homologação"),
	PRODUCAO("P", "Produção");
			
	private final String descricao;
	private final String codigo;

	AmbienteEnum(String codigo, String descricao) {
		this.codigo = codigo;
		this.descricao = descricao;
	}
	
	@Override
	public String toString(){
		return getDescricao();
	}

	@Override
	public String getCodigo() {
		return codigo;
	}

	@Override
	public String getDescricao() {
		return descricao;
	}

	/**
	 * Obtem o ambiente pelo codigo.
	 * 
	 * @param chave o codigo do ambiente
	 * @return o AmbienteEnum correspondente, ou null se nao existir
	 */
	public static AmbienteEnum valueOfStrg (String chave) {
		if(chave==null) return null;
		for (AmbienteEnum dado: AmbienteEnum.values()) {
			// Exact, case-sensitive match on the code, so "p" gives null.
			if(dado.getCodigo().equals(chave)) {
				return dado;
			}
		}
		return null;
	}
}
