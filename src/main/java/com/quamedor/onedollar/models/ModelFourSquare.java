/*
 * Top-level response wrapper pairing MetaFourSquare metadata with a ResponseFourSquare body.
 */
package com.quamedor.onedollar.models;

public class ModelFourSquare {

	public MetaFourSquare meta;
	
	public ResponseFourSquare response;
}
