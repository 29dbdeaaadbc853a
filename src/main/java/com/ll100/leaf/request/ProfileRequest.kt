/*
 * Sends a PATCH that updates the account profile and parses the reply as a User. The profile can
 * carry an avatar file, gender, nickname, city id and grade code.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.User
import okhttp3.Request
import java.io.File

class ProfileRequest : ParsedRequest<User>(), ClazzRequestable {
  /**
   * The file is added as a part named avatar. Only the setters that are actually called add
   * anything to the body.
   */
  fun setAvatar(avatar: File) {
    addFilePart("avatar", "avatar", avatar)
  }

  fun setGender(gender: String) {
    addField("gender", gender)
  }

  fun setNickname(nickname: String) {
    addField("nickname", nickname)
  }

  fun setPrimaryCityId(primaryCityId: Long) {
    addLongField("primary_city_id", primaryCityId)
  }

  fun setPrimaryGradeCode(gradeCode: String) {
    addField("primary_grade_code", gradeCode)
  }


  fun setProfilePath() {
    setEndpoint("/v3/account/profile")
  }

  override fun buildRequest(baseUrl: String): Request {
    return this.buildRequestBuilder2(baseUrl)
      .patch(this.buildRequestBody())
      .build()
  }
}
