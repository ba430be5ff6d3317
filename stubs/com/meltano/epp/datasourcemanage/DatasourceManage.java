/*
 * Stand-in for the platform's data-source list (com.meltano.epp.datasourcemanage.DatasourceManage):
 * the bboss pools configured in poolman.xml.
 */
package com.meltano.epp.datasourcemanage;

import java.util.ArrayList;
import java.util.List;

import com.frameworkset.common.poolman.util.SQLUtil;

public class DatasourceManage {

	public List<Poolman> getDatasources() {
		List<Poolman> pools = new ArrayList<Poolman>();
		for (String name : SQLUtil.getAllPoolNames())
			pools.add(new Poolman(name));
		return pools;
	}
}
