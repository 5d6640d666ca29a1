/*
 * Unit checks of small classes that need no running screens. Each request subclass reports its
 * HTTP method. A DeviceIdentity keeps the ANDROID_ID it saw first, while a new instance sees the
 * current one. VehicleListFlattener wraps every top-level item in an ExpandableNode and puts raw
 * children only after items that report themselves expandable.
 */
package com.quavorio.smartlink;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.ContentResolver;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.identity.DeviceIdentity;
import app.vehicle.list.ExpandableItem;
import app.vehicle.list.ExpandableNode;
import app.vehicle.list.VehicleDetail;
import app.vehicle.list.VehicleGroup;
import app.vehicle.list.VehicleListFlattener;
import net.rentarex.PostRequest;
import net.rentarex.PutRequest;
import p2.HttpMethod;
import p2.RequestParams;

@RunWith(RobolectricTestRunner.class)
public class SmallPartsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void requestsCarryTheirMethod() {
        // Only getMethod is checked; the URL, path, params and tag are arbitrary here.
        assertEquals(HttpMethod.POST, new PostRequest("https://api.example", "/users", new RequestParams(), "addUser").getMethod());
        assertEquals(HttpMethod.PUT, new PutRequest("https://api.example", "/users/1", new RequestParams(), "saveUser").getMethod());
    }

    @Test
    public void deviceIdentityLooksItsIdUpOnce() {
        ContentResolver resolver = app.getContentResolver();
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "a1b2c3");
        DeviceIdentity identity = new DeviceIdentity(app);
        assertEquals("a1b2c3", identity.getId());
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "d4e5f6");
        // The setting changed, yet this instance still returns "a1b2c3", so the id is kept per
        // instance.
        assertEquals("a1b2c3", identity.getId());
        // A fresh instance reads the current setting, so the cache is not shared.
        assertEquals("d4e5f6", new DeviceIdentity(app).getId());
    }

    @Test
    public void flattenerAddsChildrenOnlyAfterExpandableItems() {
        // A group with no details yields one node and no children.
        VehicleGroup group = new VehicleGroup("Model S", "KA01", "1", "1", Collections.<VehicleDetail>emptyList());
        ExpandableItem expandable = new ExpandableItem() {
            public List<?> getChildren() {
                return Arrays.asList("child 1", "child 2");
            }

            public boolean isExpandable() {
                return true;
            }
        };
        // Expected 4 entries: two nodes plus the two children of the expandable item.
        List<Object> flat = VehicleListFlattener.flatten(Arrays.asList(group, expandable));
        assertEquals(4, flat.size());
        assertSame(group, ((ExpandableNode) flat.get(0)).getItem());
        // A node is marked expanded only for an expandable item; the group here is not.
        assertFalse(((ExpandableNode) flat.get(0)).isExpanded());
        assertSame(expandable, ((ExpandableNode) flat.get(1)).getItem());
        assertTrue(((ExpandableNode) flat.get(1)).isExpanded());
        // Children are added as their raw objects, not wrapped in nodes, right after their
        // parent's node.
        assertEquals(Arrays.asList("child 1", "child 2"), flat.subList(2, 4));
    }
}
