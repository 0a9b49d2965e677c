/**
 * Drives Apple's developer portal.
 */
public class iTunesDeveloperInterface extends SFSeleniumBase {
	public iTunesDeveloperInterface(DirData app) { }
	public void createAppID() throws Exception { throw new UnsupportedOperationException("not written yet"); }
	public void createPushCert() throws Exception { throw new UnsupportedOperationException("not written yet"); }
	public void renewPushCert() throws Exception { throw new UnsupportedOperationException("not written yet"); }
	public void createProvisioningProfiles() throws Exception { throw new UnsupportedOperationException("not written yet"); }
	public void close() { }
}
