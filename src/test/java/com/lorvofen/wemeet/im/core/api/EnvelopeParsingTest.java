package com.lorvofen.wemeet.im.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lorvofen.wemeet.core.entity.Entity;
import com.lorvofen.wemeet.im.core.entity.facehub.FacehubAuth;
import com.lorvofen.wemeet.im.core.entity.net.Upgrade;
import com.lorvofen.wemeet.im.util.EntityParser;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Every reply of the backend is the envelope {code, msg, data}: the APIs read code and msg from
 * it and bind data, by its snake_case keys, to the entity they ask for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EnvelopeParsingTest {

	@Test
	public void dataIsBoundToTheEntityBySnakeCaseKeys() {
		// Keys facehub_uid and facehub_token bind to the FacehubUid and FacehubToken properties.
		Entity<FacehubAuth> entity = EntityParser.parseEntity(
				"{\"code\":0,\"msg\":\"ok\",\"data\":{\"facehub_uid\":\"fu1\",\"facehub_token\":\"ft1\"}}",
				FacehubAuth.class);
		assertEquals(0, entity.getCode());
		assertEquals("ok", entity.getMsg());
		assertEquals("fu1", entity.getData().getFacehubUid());
		assertEquals("ft1", entity.getData().getFacehubToken());
	}

	@Test
	public void errorReplyKeepsItsCodeAndAnEmptyData() {
		// error replies carry data {}: callers still get the entity and read the code from it
		Entity<FacehubAuth> entity = EntityParser.parseEntity(
				"{\"code\":-1001,\"msg\":\"bad token\",\"data\":{}}", FacehubAuth.class);
		assertEquals(-1001, entity.getCode());
		assertNotNull(entity.getData());
		assertNull(entity.getData().getFacehubUid());
		// a reply without data leaves it null, which the APIs turn into a failure
		assertNull(EntityParser.parseEntity("{\"code\":-1005,\"msg\":\"server\"}", Upgrade.class).getData());
	}

	@Test
	public void transportFailureOrNonObjectGivesNoEntity() {
		// HttpUtils answers "" on any failure
		assertNull(EntityParser.parseEntity("", FacehubAuth.class));
		// A non-JSON body, such as an HTML error page, also gives null instead of throwing.
		assertNull(EntityParser.parseEntity("<html>502</html>", FacehubAuth.class));
		// A top-level array is not an envelope, so it gives null too.
		assertNull(EntityParser.parseEntityList("[1,2]", FacehubAuth.class));
	}

	@Test
	public void listDataIsBoundElementByElement() {
		Entity<FacehubAuth> entity = EntityParser.parseEntityList(
				"{\"code\":0,\"msg\":\"\",\"data\":[{\"facehub_uid\":\"a\"},{\"facehub_uid\":\"b\"}]}",
				FacehubAuth.class);
		// A list is read through getDatas, not getData.
		List<FacehubAuth> list = entity.getDatas();
		assertEquals(2, list.size());
		assertEquals("b", list.get(1).getFacehubUid());
		// an object where a list is expected leaves the list null
		assertNull(EntityParser.parseEntityList("{\"code\":0,\"data\":{}}", FacehubAuth.class).getDatas());
	}
}
