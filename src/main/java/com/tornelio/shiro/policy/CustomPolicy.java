/*
 * A security Policy that returns the same permission set for every code source. It grants
 * recursive read, write and delete on each path from SecurityPolicy.getAllowedPaths(), plus fixed
 * property, reflection, thread, package-access, module and localhost socket grants. The set is
 * rebuilt on every call, so paths reloaded through refresh() show up on the next getPermissions.
 */
package com.tornelio.shiro.policy;

import com.tornelio.shiro.security.SecurityPolicy;

import java.io.FilePermission;
import java.lang.reflect.ReflectPermission;
import java.net.SocketPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.util.PropertyPermission;

public final class CustomPolicy extends Policy {

   @Override
public PermissionCollection getPermissions(CodeSource codeSource) {
    Permissions perms = new Permissions();

    // Allow the allowed folders & subfolders
    for (String path : SecurityPolicy.getAllowedPaths()) {
        // A trailing slash is ensured before "-" is appended, which in FilePermission matches
        // everything below that directory recursively; "/data" becomes "/data/-".
        String canonicalPath = path.endsWith("/") ? path : path + "/";
        perms.add(new FilePermission(canonicalPath + "-", "read,write,delete"));
    }

    // Allow read access to system properties
    perms.add(new PropertyPermission("*", "read"));

    // Allow setAccessible()
    perms.add(new ReflectPermission("suppressAccessChecks"));

    // Allow access to declared members
    perms.add(new RuntimePermission("accessDeclaredMembers"));

    // Stack traces and thread control
    perms.add(new RuntimePermission("getStackTrace"));
    perms.add(new RuntimePermission("modifyThread"));
    perms.add(new RuntimePermission("modifyThreadGroup"));

    // Allow access to classes in sun.* and java.* packages
    perms.add(new RuntimePermission("accessClassInPackage.sun.*"));
    perms.add(new RuntimePermission("accessClassInPackage.java.*"));

    // Allow local socket use
    perms.add(new SocketPermission("localhost:0-", "connect,resolve,accept"));

    perms.add(new RuntimePermission("accessSystemModules"));

    // Read-only, so callers cannot add permissions to the returned collection.
    perms.setReadOnly();
    return perms;
}


    @Override
    public void refresh() {
        try {
            // Exceptions are printed rather than passed to the caller.
            com.tornelio.shiro.security.SecurityPolicy.reloadAllowedPaths();
        } catch (Exception e) {
            System.err.println("[Shiro-Policy] Failed to refresh security policy: " + e);
        }
    }
}
