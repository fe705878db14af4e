/*
 * Abstract serializable base for a card session that holds an alias and a display name, with an
 * enum of card kinds.
 */
package app.smartcard;

import java.io.Serializable;

public abstract class CardSession implements Serializable {

	protected String alias;
	protected String name;
	
	public enum CardType {
		dnie, cartaoCidadao, creditCart;
	}
	
	public String getAlias() {
		return alias;
	}
	
	public void setCardType(CardType cardType) {
	}
	
	public void setAlias(String alias) {
		this.alias = alias;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
}
