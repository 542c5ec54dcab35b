// Stand-in for the framework's HiAbstractListener: the base of the listeners the host drives.
package com.brinofen.framework.imp;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.ServerEvent;

public abstract class HiAbstractListener {
	public abstract void serverInit(ServerEvent event) throws HiException;

	public abstract void serverStart(ServerEvent event) throws HiException;

	public abstract void serverStop(ServerEvent event) throws HiException;
}
