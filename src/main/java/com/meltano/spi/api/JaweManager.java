package com.meltano.spi.api;

/**
 * The workflow designer's (JaWE) definition service, looked up as the bboss SPI provider "jaweManager".
 */
public interface JaweManager {
	/**
	 * 表单是否已绑定到流程
	 * @param djid - 表单id
	 */
	public boolean isFormBinded(String djid);
}
