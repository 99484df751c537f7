package com.obrarel.ekyc110_face_verify.helper;

/**
 * Utility class to map face verification error messages to standardized error codes.
 * This class provides consistent error code mapping across different face verification flows.
 */
public abstract class FaceVerifyErrorMapper {

    /**
     * Map error message to standardized error code for general eKYC errors
     * @param errorMessage The original error message
     * @return Standardized error code
     */
    public static String getErrorCode(String errorMessage) {
        if (errorMessage == null) {
            return "ERROR";
        }
        // Any message containing this text is treated as the plain liveness error
        if (errorMessage.contains("Error on faceLiveness")) {
            errorMessage = "Error on faceLiveness";
        }

        switch (errorMessage) {
            // Face liveness errors (GL001-GL002)
            case "Liveness detection failed or status not success.":
                return "GL001";
            case "Error on faceLiveness":
                return "GL002";

            // API key, general and input errors (GK001-GK002, GE001-GE005, IN001-IN003)
            case "No API Key Found":
                return "GK001";
            case "Failed to get key info":
                return "GK002";
            case "Missing Camera Permissions":
            case "Missing Camera & Record Audio Permissions":
                return "GE002";
            case "Internal Server Error":
                return "GE001";
            case "Invalid Session":
                return "GE003";
            case "Invalid request signature":
                return "GE005";
            case "Name is empty":
                return "IN001";
            case "IC Number is empty":
                return "IN002";
            case "Face verify session ID is empty":
                return "IN003";

            // Send User Info for Face Verify errors (VF002-VF005)
            case "Invalid status, unable to send user info.":
            case "Verify Feature Vector Failed Due to Unexpected Reasons":
                return "VF005";
            case "The connection for JPN Verify Face with feature vector was not successful":
                return "VF002";
            case "Send User Info on Face Verify Failed Due to Unexpected Reasons":
                return "VF003";
            case "The connection on Send User Info Face Verify for user registration was not successful":
                return "VF004";

            // Update user and hash info errors (UU001, UH001-UH003)
            case "Failed to update user info":
                return "UU001";
            case "Failed to update hash info":
                return "UH001";
            case "name is required":
                return "UH002";
            case "idNumber is required":
                return "UH003";

            // Verify Hash during face verify errors (VH001-VH005)
            case "Verify hash during face verify not match":
                return "VH001";
            case "The connection for JPN Verify Hash during face verify was not successful":
                return "VH002";
            case "Verify Hash during face verify Failed Due to Unexpected Reasons":
                return "VH003";
            case "Name is required":
                return "VH004";
            case "IC number is required":
                return "VH005";

            default:
                return errorMessage;
        }
    }

    /**
     * Get standardized error codes for face verification errors
     * @param errorMessage The original error message
     * @return Standardized error code
     */
    public static String getFaceVerifyErrorCode(String errorMessage) {
        if (errorMessage == null) {
            return "ERROR";
        }
        
        switch (errorMessage) {
            case "Name is required":
                return "1601";
            case "IC number is required":
                return "1602";
            case "Hashed IC / name + IC not found":
                return "1603";
            case "Insert record failed":
                return "1604";
            case "Update hashing status failed during face verify":
                return "1605";
            case "Empty api response was returned":
                return "1606";
            case "Verify hash during face verify not match":
                return "1607";
            case "Verify Hash during face verify Failed Due to Unexpected Reasons":
                return "1608";
            case "The connection for JPN Verify Hash during face verify was not successful":
                return "1609";
            case "Invalid request signature":
                return "GE005";
            default:
                return errorMessage;
        }
    }

    /**
     * Normalize error messages for face verification flows
     * @param errorMessage The original error message
     * @return Normalized error message
     */
    public static String normalizeErrorMessage(String errorMessage) {
        if (errorMessage == null) {
            return "ERROR";
        }
        switch (errorMessage) {
            case "Invalid session id or session id has expired":
                return "Invalid or expired session id";
            case "No face detected within given video":
                return "Face not detected within given video";
            default:
                return errorMessage;
        }
    }
}
