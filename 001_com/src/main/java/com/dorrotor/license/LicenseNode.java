package com.dorrotor.license;

import java.io.Serializable;

/**
 * The node of licence data stored in serialized form in the licence file.
 */
class LicenseNode implements Serializable
{
}
