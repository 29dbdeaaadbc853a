/*
 * Empty marker interface implemented by ForgetPasswordResetRequest.
 */
package com.ll100.leaf.client

interface SmsRequestable
