/*
 * Base for wrappers that take the activity and the allow and deny callbacks from the object they
 * wrap.
 */
package com.privelio.wasamasellerapp.permissions

abstract class MultiPermissions (iPermission: IPermission) : IPermission(iPermission.activity, iPermission.allow, iPermission.deny )
