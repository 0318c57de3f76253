/*
 * Holds fixed lists of entry field keys and a lookup from template keys ending in field to the
 * entry fields they stand for, such as supplyorgfield to supplyorgid.
 */
package kd.bd.mpdm.formplugin.mftorder;

import java.util.HashMap;
import java.util.Map;

public class ManufstockTplHelper {

	protected static final String[] entryfields = new String[] { "qtynumerator", "qtydenominator", "fixscrap", "scraprate",
			"ecostcenter" };

	protected static final String[] entryLockfields = new String[] { "materialid", "bomreversion", "qtytype",
			"iscannegative", "wastagerateformula", "isbomextend" };

	/**
	 * Each of these three keys also has an entry in fieldMaps, so getEntryFieldName resolves every
	 * one of them.
	 */
	protected static final String[] xentryfields = new String[] {
		"warehousefield", "locationfield", "demanddatefield"
	};
	/**
	 * Filled once in the static block below, with each template key put a single time, so no
	 * mapping overwrites another.
	 */
	protected static final Map<String, String> fieldMaps = new HashMap<> ();
	static {
		fieldMaps.put("auxpropertyfield", "childauxpropertyid");

		fieldMaps.put("supplymodefield", "supplymode");
		fieldMaps.put("supplierfield", "supplierid");
		fieldMaps.put("supplyorgfield", "supplyorgid");
		fieldMaps.put("warehousefield", "warehouseid");
		fieldMaps.put("locationfield", "location");
		fieldMaps.put("outorgunitfield", "outorgunitid");
		fieldMaps.put("outwarehousefield", "outwarehouseid");
		fieldMaps.put("outlocationfield", "outlocation");
		fieldMaps.put("issuemodefield", "issuemode");
		fieldMaps.put("backflushfield", "isbackflush");
		fieldMaps.put("backflushtimefield", "backflushtime");
		fieldMaps.put("iskeypartfield", "iskeypart");

		fieldMaps.put("overissuecontrlfield", "overissuecontrl");
		fieldMaps.put("issinhighlimitfield", "issinhighlimit");
		fieldMaps.put("extraratioqtyfield", "extraratioqty");
		fieldMaps.put("issinlowlimitfield", "issinlowlimit");
		fieldMaps.put("lackraitioqtyfield", "lackraitioqty");
		fieldMaps.put("leadtimefield", "leadtime");
		fieldMaps.put("demanddatefield", "demanddate");
		fieldMaps.put("setuplocationfield", "setuplocation");
		fieldMaps.put("childremarksfield", "childremarks");
		fieldMaps.put("isbulkmaterialfield", "isbulkmaterial");
		fieldMaps.put("isstockallotfield", "isstockallot");

		fieldMaps.put("rejectedqtyfield", "rejectedqty");
		fieldMaps.put("feedingqtyfield", "feedingqty");
		fieldMaps.put("scrapqtyfield", "scrapqty");
		fieldMaps.put("wipqtyfield", "wipqty");

		fieldMaps.put("useqtyfield", "useqty");
		fieldMaps.put("actissueqtyfield", "actissueqty");
		fieldMaps.put("allotqtyfield", "allotqty");
		fieldMaps.put("considerminbatchfield", "considerminbatch");
	}

	/**
	 * Looks up the entry field for a template key: for example, backflushfield gives isbackflush,
	 * while a key that is not in fieldMaps, such as qtynumerator, gives null.
	 */
	public static String getEntryFieldName(String key) {
		return fieldMaps.get(key);
	}
}
