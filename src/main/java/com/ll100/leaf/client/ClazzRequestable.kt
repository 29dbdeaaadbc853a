/*
 * Empty marker interface with no members, implemented by ClazzesGetRequest.
 */
package com.ll100.leaf.client

interface ClazzRequestable
