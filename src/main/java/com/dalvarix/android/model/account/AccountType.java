package com.dalvarix.android.model.account;

/**
 * An enumeration of account.
 */
public enum AccountType {
		
	/** An enterprise account. **/
	Business(true),
	
	/** Old enterprise. **/
	Old(true),
	
	/** A professional account. **/
	Professional(true),
	
	/** A pro+Net New account **/
	PronetNew(true),

	/** A starter account. **/
	Starter(false),

	/** An ultimate offering. **/
	Ultimate(true),
	
	/** A starter account specific to India. **/
	IndiaStarter(true),
	
	/** A business account specific to India **/
	IndiaBusiness(true)
	;

	/**
	 * Only Starter is constructed with enabled false.
	 */
	private final boolean enabled;

	private AccountType(final boolean enabled) {
		this.enabled = enabled;
	}
	
}
