package com.solrator.identityGuard.mobilesc.sdk;

/**
 * A PIV key slot and the data object holding its certificate (NIST SP 800-73-4).
 */
public class PIVKeyAndCertType {
	public static final PIVKeyAndCertType PIV_AUTHENTICATION = new PIVKeyAndCertType("PIV Authentication", 0x9A, "5FC105");

	public static final PIVKeyAndCertType DIGITAL_SIGNATURE = new PIVKeyAndCertType("Digital Signature", 0x9C, "5FC10A");

	public static final PIVKeyAndCertType KEY_MANAGEMENT = new PIVKeyAndCertType("Key Management", 0x9D, "5FC10B");

	public static final PIVKeyAndCertType CARD_AUTHENTICATION = new PIVKeyAndCertType("Card Authentication", 0x9E, "5FC101");

	private static final PIVKeyAndCertType[] VALUES = { PIV_AUTHENTICATION, DIGITAL_SIGNATURE, KEY_MANAGEMENT, CARD_AUTHENTICATION };
	private final String label;
	private final int keyReference;
	private final String containerTag;

	private PIVKeyAndCertType(String label, int keyReference, String containerTag) {
		this.label = label;
		this.keyReference = keyReference;
		this.containerTag = containerTag;
	}

	public static PIVKeyAndCertType[] values() {
		return VALUES.clone();
	}

	/** The type of a key reference such as 0x9A; null for any other. */
	public static PIVKeyAndCertType fromKeyReference(int keyReference) {
		for (PIVKeyAndCertType type : VALUES)
			if (type.keyReference == keyReference)
				return type;
		return null;
	}

	public int getKeyReference() {
		return keyReference;
	}

	/** The data object tag in hex, for example "5FC105". */
	public String getContainerTag() {
		return containerTag;
	}

	@Override
	public String toString() {
		return label;
	}
}
