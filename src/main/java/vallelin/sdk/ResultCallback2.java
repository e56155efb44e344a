/*
 * Receives either the produced value or the error of an operation.
 */
package vallelin.sdk;

interface ResultCallback2<T>
{
	void onSuccess(T data);
	void onError(Throwable t);
}
