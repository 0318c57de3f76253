/*
 * Creates the proxy for the extensions registered under MPDM_AUTOSETMANUVERSION_PARAM_EXT for the
 * IAutoSetManuVersionParamExt point.
 */
package kd.bd.mpdm.business.manuversion;

import kd.bos.extplugin.PluginProxy;

/**
 * The extensions of the manufacturing-version request.
 */
public class AutoSetManuVersionParamHelper {
    public static PluginProxy<IAutoSetManuVersionParamExt> genExtPluginxy() {
        return PluginProxy.create(null, IAutoSetManuVersionParamExt.class, "MPDM_AUTOSETMANUVERSION_PARAM_EXT", null);
    }
}
