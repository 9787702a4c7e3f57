// Stand-in for the server's core module, used as a log category.
package com.lanteza.wms.module;

public class ModuleCore
{
}
