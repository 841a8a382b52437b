/*
 * Checks that the entitlement service turns server refusals into EntitlementException. The first
 * refusal is a sign-in with the wrong password. The second is an entitlements request after the
 * server is restarted on the same users file.
 */
package pl.evdedex.avanti.google.play.entitlement;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.evdedex.avanti.google.play.TestSupport;
import pl.evdedex.avanti.google.play.entitlement.exceptions.EntitlementException;
import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class EntitlementServiceTest {
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	@Test
	public void refusalsThrowEntitlementException() throws Exception {
		// One user, reader, whose password is secret.
		TestSupport.write(new File(_folder.getRoot(), "users.json"), "{'reader': {'password': 'secret'}}");
		EntitlementService service = TestSupport.get(EntitlementService.class);
		StandInServer server = TestSupport.startServer(_folder.getRoot());
		try {
			service.signIn("reader", "wrong");
			fail();
		} catch (EntitlementException expected) {
		}
		// A refused sign-in must leave the service unauthenticated.
		assertFalse(service.isAuthenticated());
		service.signIn("reader", "secret");
		server.stop();

		// A new server instance on the same folder; the test expects it to refuse the entitlements
		// request made under the earlier sign-in.
		server = TestSupport.startServer(_folder.getRoot());
		try {
			service.getEntitlements();
			fail();
		} catch (EntitlementException expected) {
		} finally {
			server.stop();
		}
	}
}
