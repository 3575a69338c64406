/*
 * Stand-in for the Authorization Services of macOS's Security framework, a sign-in service that is
 * not rebuilt here. It exports the three functions the helper calls, with macOS's signatures and
 * struct layouts. A form is granted a right only when $AUTHORIZATION_STANDIN_DIR holds a file named
 * by the form's 64 lower-case hex digits with a line naming that right: such a file plays an
 * administrator who has authenticated. Everything else is denied.
 */
#include <limits.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define kAuthorizationExternalFormLength 32
#define errAuthorizationSuccess 0
#define errAuthorizationInvalidPointer (-60004)
#define errAuthorizationDenied (-60005)
#define errAuthorizationInternal (-60008)

typedef int32_t OSStatus;
typedef uint32_t AuthorizationFlags;
typedef struct { char bytes[kAuthorizationExternalFormLength]; } AuthorizationExternalForm;
typedef struct AuthorizationOpaqueRef { unsigned char form[kAuthorizationExternalFormLength]; } *AuthorizationRef;
typedef struct { const char *name; size_t valueLength; void *value; uint32_t flags; } AuthorizationItem;
typedef struct { uint32_t count; AuthorizationItem *items; } AuthorizationRights;
typedef AuthorizationRights AuthorizationEnvironment;

OSStatus AuthorizationCreateFromExternalForm(const AuthorizationExternalForm *extForm, AuthorizationRef *authorization) {
    if (extForm == NULL || authorization == NULL) return errAuthorizationInvalidPointer;
    AuthorizationRef ref = malloc(sizeof *ref);
    if (ref == NULL) return errAuthorizationInternal;
    memcpy(ref->form, extForm->bytes, kAuthorizationExternalFormLength);
    *authorization = ref;
    return errAuthorizationSuccess;
}

static int grantListsRight(FILE *grant, const char *right) {
    char line[1024];
    rewind(grant);
    while (fgets(line, sizeof line, grant) != NULL) {
        line[strcspn(line, "\r\n")] = '\0';
        if (strcmp(line, right) == 0) return 1;
    }
    return 0;
}

OSStatus AuthorizationCopyRights(AuthorizationRef authorization, const AuthorizationRights *rights,
                                 const AuthorizationEnvironment *environment, AuthorizationFlags flags,
                                 AuthorizationRights **authorizedRights) {
    (void) environment;
    (void) flags;
    (void) authorizedRights;
    if (authorization == NULL || rights == NULL) return errAuthorizationInvalidPointer;
    const char *dir = getenv("AUTHORIZATION_STANDIN_DIR");
    if (dir == NULL) return errAuthorizationDenied;
    char path[PATH_MAX];
    int length = snprintf(path, sizeof path, "%s/", dir);
    if (length < 0 || (size_t) length + 2 * kAuthorizationExternalFormLength >= sizeof path) return errAuthorizationDenied;
    for (int i = 0; i < kAuthorizationExternalFormLength; i++) {
        length += snprintf(path + length, sizeof path - length, "%02x", authorization->form[i]);
    }
    FILE *grant = fopen(path, "r");
    if (grant == NULL) return errAuthorizationDenied;
    OSStatus status = errAuthorizationSuccess;
    for (uint32_t i = 0; i < rights->count && status == errAuthorizationSuccess; i++) {
        if (rights->items[i].name == NULL || !grantListsRight(grant, rights->items[i].name)) status = errAuthorizationDenied;
    }
    fclose(grant);
    return status;
}

OSStatus AuthorizationFree(AuthorizationRef authorization, AuthorizationFlags flags) {
    (void) flags;
    if (authorization == NULL) return errAuthorizationInvalidPointer;
    free(authorization);
    return errAuthorizationSuccess;
}
