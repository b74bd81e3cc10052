/*
 * Declares the Retrofit contract for the backend: auth and profile, certification, groups, chat
 * messages, muting, media uploads, geocoding, districts, reports and admin operations. Each method
 * is a suspend function returning Response<ApiResponse<T>>. The caller runs it in a coroutine and
 * checks the HTTP status before unwrapping the envelope, because Retrofit does not throw on
 * non-2xx codes for a Response return type. Every path starts with a slash, so Retrofit resolves
 * it from the host root of the base URL and drops any path segment that URL carries.
 */
package com.calrodor.qun.data.api

import com.calrodor.qun.data.models.AdminStats
import com.calrodor.qun.data.models.ApiResponse
import com.calrodor.qun.data.models.AuthResponse
import com.calrodor.qun.data.models.CertApplication
import com.calrodor.qun.data.models.CleanupLog
import com.calrodor.qun.data.models.ConfigItem
import com.calrodor.qun.data.models.District
import com.calrodor.qun.data.models.DistrictListResponse
import com.calrodor.qun.data.models.GeoCodeResult
import com.calrodor.qun.data.models.GroupInfo
import com.calrodor.qun.data.models.GroupTag
import com.calrodor.qun.data.models.Member
import com.calrodor.qun.data.models.Message
import com.calrodor.qun.data.models.UserInfo

import okhttp3.MultipartBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface QunApiService {

    // ===== Auth =====
    @POST("/api/auth/login")
    suspend fun login(@Body req: LoginRequest): Response<ApiResponse<AuthResponse>>

    /**
     * Identical to login in path, body and result type, so it sends exactly the same request.
     */
    @POST("/api/auth/login")
    suspend fun loginRaw(@Body req: LoginRequest): Response<ApiResponse<AuthResponse>>

    @POST("/api/auth/register")
    suspend fun register(@Body req: RegisterRequest): Response<ApiResponse<AuthResponse>>

    /**
     * Takes no argument, so the server picks the user from the request's credentials, which this
     * interface does not attach.
     */
    @GET("/api/auth/me")
    suspend fun getProfile(): Response<ApiResponse<UserInfo>>

    @PUT("/api/auth/profile")
    suspend fun updateProfile(@Body req: UpdateProfileRequest): Response<ApiResponse<UserInfo>>

    @POST("/api/auth/change-password")
    suspend fun changePassword(@Body req: ChangePasswordRequest): Response<ApiResponse<Unit>>

    // ===== Certification =====
    @POST("/api/auth/certification/request")
    suspend fun submitCert(@Body req: CertRequest): Response<ApiResponse<Unit>>

    @GET("/api/auth/certification/status")
    suspend fun getCertStatus(): Response<ApiResponse<CertStatusData>>

    // ===== Groups =====
    @GET("/api/groups")
    suspend fun getGroupList(
        @Query("tagId") tagId: Int? = null,
        @Query("keyword") keyword: String? = null,
        @Query("districtId") districtId: Int? = null
    ): Response<ApiResponse<GroupListResponse>>

    @GET("/api/groups/{id}")
    suspend fun getGroupDetail(@Path("id") groupId: Int): Response<ApiResponse<GroupInfo>>

    @POST("/api/groups/{id}/join")
    suspend fun joinGroup(@Path("id") groupId: Int): Response<ApiResponse<Unit>>

    @POST("/api/groups/{id}/leave")
    suspend fun leaveGroup(@Path("id") groupId: Int): Response<ApiResponse<Unit>>

    /**
     * Returns an untyped map rather than a model, so callers read the resulting pin state by key
     * and cast it. The keys are not fixed by this interface.
     */
    @PUT("/api/groups/{id}/pin")
    suspend fun togglePinGroup(@Path("id") groupId: Int): Response<ApiResponse<Map<String, Any>>>

    @POST("/api/groups/{id}/read")
    suspend fun markGroupRead(@Path("id") groupId: Int): Response<ApiResponse<Unit>>

    @GET("/api/groups/tags")
    suspend fun getTags(): Response<ApiResponse<List<GroupTag>>>

    @POST("/api/groups")
    suspend fun createGroup(@Body req: CreateGroupRequest): Response<ApiResponse<GroupInfo>>

    @PUT("/api/groups/{id}")
    suspend fun updateGroup(@Path("id") groupId: Int, @Body req: UpdateGroupRequest): Response<ApiResponse<GroupInfo>>

    /**
     * Only the group id and new nickname are sent, so the member being renamed is implied by the
     * caller's credentials.
     */
    @PUT("/api/groups/{id}/nickname")
    suspend fun updateMyNickname(@Path("id") groupId: Int, @Body req: UpdateNicknameRequest): Response<ApiResponse<Unit>>

    @GET("/api/groups/{id}/members")
    suspend fun getMembers(@Path("id") groupId: Int): Response<ApiResponse<List<Member>>>

    @GET("/api/groups/{id}/admins")
    suspend fun getAdmins(@Path("id") groupId: Int): Response<ApiResponse<List<GroupAdmin>>>

    /**
     * Identifies the new admin by phone number, while removeAdmin below identifies the admin by
     * user id.
     */
    @POST("/api/groups/{id}/admins")
    suspend fun setAdminByPhone(@Path("id") groupId: Int, @Body req: SetAdminRequest): Response<ApiResponse<Unit>>

    @DELETE("/api/groups/{id}/admins/{userId}")
    suspend fun removeAdmin(@Path("id") groupId: Int, @Path("userId") userId: Int): Response<ApiResponse<Unit>>

    @PUT("/api/groups/{id}/owner")
    suspend fun transferGroupOwner(@Path("id") groupId: Int, @Body req: TransferOwnerRequest): Response<ApiResponse<Unit>>

    // ===== Messages =====
    @GET("/api/groups/{id}/messages")
    suspend fun getMessages(
        @Path("id") groupId: Int,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 50,
        @Query("before_id") beforeId: Int? = null,
        @Query("sort") sort: String = "asc"
    ): Response<ApiResponse<ChatMessageListResponse>>

    /**
     * Every field of the body is nullable, so a text, image or video message sets only the fields
     * it needs. The created Message comes back.
     */
    @POST("/api/groups/{id}/messages")
    suspend fun sendMessage(@Path("id") groupId: Int, @Body req: SendMessageRequest): Response<ApiResponse<Message>>

    /**
     * The message id is a path segment under /api/messages rather than under a group. The group
     * travels as a groupId query parameter instead.
     */
    @DELETE("/api/messages/{id}")
    suspend fun deleteMessage(@Path("id") messageId: Int, @Query("groupId") groupId: Int): Response<ApiResponse<Unit>>

    // ===== Mute =====
    @POST("/api/groups/{id}/mute-user")
    suspend fun muteUser(@Path("id") groupId: Int, @Body req: MuteUserRequest): Response<ApiResponse<Unit>>

    /**
     * Uses the same MuteUserRequest body as muteUser, so both actions name their target the same
     * way.
     */
    @POST("/api/groups/{id}/unmute-user")
    suspend fun unmuteUser(@Path("id") groupId: Int, @Body req: MuteUserRequest): Response<ApiResponse<Unit>>

    // ===== Upload =====
    @Multipart
    @POST("/api/upload/image")
    suspend fun uploadImage(@Part image: MultipartBody.Part): Response<ApiResponse<UploadResult>>

    @Multipart
    @POST("/api/upload/video")
    suspend fun uploadVideo(@Part video: MultipartBody.Part): Response<ApiResponse<UploadResult>>

    /**
     * Unlike the other uploads, it returns UserInfo instead of UploadResult, so the caller can
     * refresh the profile from the response.
     */
    @Multipart
    @POST("/api/upload/avatar")
    suspend fun uploadAvatar(@Part file: MultipartBody.Part): Response<ApiResponse<UserInfo>>

    @Multipart
    @POST("/api/upload/group-cover")
    suspend fun uploadGroupCover(@Part image: MultipartBody.Part): Response<ApiResponse<UploadResult>>

    // ===== Location =====
    @POST("/api/location/reverse-geocode")
    suspend fun reverseGeocode(@Body req: ReverseGeoCodeRequest): Response<ApiResponse<GeoCodeResult>>

    // ===== Districts =====
    @GET("/api/districts")
    suspend fun searchDistricts(
        @Query("keyword") keyword: String? = null,
        @Query("city") city: String? = null,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 50
    ): Response<ApiResponse<DistrictListResponse>>

    /**
     * Takes no filters, unlike searchDistricts above. An argument-free call to searchDistricts
     * sends only page=1 and limit=50.
     */
    @GET("/api/districts/recommended")
    suspend fun getRecommendedDistricts(): Response<ApiResponse<List<District>>>

    // ===== Reports =====
    @POST("/api/messages/{id}/report")
    suspend fun submitReport(@Path("id") messageId: Int): Response<ApiResponse<Unit>>

    // ===== Admin =====
    @GET("/api/admin/stats")
    suspend fun getAdminStats(): Response<ApiResponse<AdminStats>>

    /**
     * Has no paging parameters, so the whole result arrives as one list.
     */
    @GET("/api/admin/users")
    suspend fun getUsers(): Response<ApiResponse<List<UserInfo>>>

    @PUT("/api/admin/users/{id}/group")
    suspend fun updateUserGroup(@Path("id") userId: Int, @Body body: GroupUpdateRequest): Response<ApiResponse<Unit>>

    @GET("/api/admin/config")
    suspend fun getConfigs(): Response<ApiResponse<List<ConfigItem>>>

    /**
     * The config key is placed in the path, where Retrofit URL-encodes it, so keys with reserved
     * characters still form a valid path.
     */
    @PUT("/api/admin/config/{key}")
    suspend fun updateConfig(@Path("key") key: String, @Body body: ConfigUpdateRequest): Response<ApiResponse<Unit>>

    /**
     * Pages with pageSize, defaulting to 20, while searchDistricts and adminGetMessages use limit.
     * Each name must match what the server reads.
     */
    @GET("/api/admin/groups")
    suspend fun adminGetGroups(
        @Query("keyword") keyword: String? = null,
        @Query("districtId") districtId: Int? = null,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20
    ): Response<ApiResponse<GroupListResponse>>

    @PUT("/api/admin/groups/{id}/district")
    suspend fun updateGroupDistrict(
        @Path("id") groupId: Int,
        @Body body: DistrictUpdateRequest
    ): Response<ApiResponse<GroupInfo>>

    /**
     * Returns MessageListResponse, a different type from the ChatMessageListResponse that
     * getMessages uses for one group's chat.
     */
    @GET("/api/admin/messages")
    suspend fun adminGetMessages(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 50
    ): Response<ApiResponse<MessageListResponse>>

    /**
     * Deletes by message id alone, whereas deleteMessage also sends the group id.
     */
    @DELETE("/api/admin/messages/{id}")
    suspend fun adminDeleteMessage(@Path("id") messageId: Int): Response<ApiResponse<Unit>>

    @GET("/api/admin/tags")
    suspend fun adminGetTags(): Response<ApiResponse<List<GroupTag>>>

    @POST("/api/admin/tags")
    suspend fun adminCreateTag(@Body body: TagCreateRequest): Response<ApiResponse<GroupTag>>

    @PUT("/api/admin/tags/{id}")
    suspend fun adminUpdateTag(@Path("id") tagId: Int, @Body body: TagUpdateRequest): Response<ApiResponse<GroupTag>>

    @DELETE("/api/admin/tags/{id}")
    suspend fun adminDeleteTag(@Path("id") tagId: Int): Response<ApiResponse<Unit>>

    @GET("/api/admin/certifications")
    suspend fun getAdminCerts(@Query("status") status: String? = null): Response<ApiResponse<List<CertApplication>>>

    /**
     * The decision goes as a plain string in ReviewCertRequest.action, and nothing here restricts
     * its values.
     */
    @PUT("/api/admin/certifications/{id}")
    suspend fun reviewCert(@Path("id") certId: Int, @Body body: ReviewCertRequest): Response<ApiResponse<Unit>>

    @GET("/api/admin/cleanup-logs")
    suspend fun getCleanupLogs(): Response<ApiResponse<List<CleanupLog>>>

    /**
     * Global mute and unmute share MuteRequest, while the per-group pair uses MuteUserRequest.
     */
    @POST("/api/admin/global-mute")
    suspend fun globalMute(@Body body: MuteRequest): Response<ApiResponse<Unit>>

    @POST("/api/admin/global-unmute")
    suspend fun globalUnmute(@Body body: MuteRequest): Response<ApiResponse<Unit>>
}
