/*
 * Holds, in public mutable fields that the one constructor fills, where a data set comes from:
 * recording, user and raw device strings, a QISIOServer and a standalone BreakerSupport.
 */
package application;

import IO.QISIOServer;

import breaker.model.support.BreakerSupport;

public class SourceInfoBlock{

	public String recording  = null;
	public String deviceUser = null;
	public String deviceRaw = null;
	public QISIOServer qisIO = null;
	public BreakerSupport standaloneBreakerSupport;

	public SourceInfoBlock(QISIOServer qisIO, String recording, String deviceUser, String deviceRaw,
					BreakerSupport standaloneBreakerSupport){
		super();
		this.recording = recording;
		this.deviceUser = deviceUser;
		this.deviceRaw = deviceRaw;
		this.qisIO = qisIO;
		this.standaloneBreakerSupport = standaloneBreakerSupport;
	}

}
