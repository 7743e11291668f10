/*
 * Holds the ApiClient that BaseGameActivity connects in beginSignIn.
 */
package app.levels;

final class SignInHelper {
    final ApiClient apiClient;

    SignInHelper(ApiClient apiClient) {
        this.apiClient = apiClient;
    }
}
